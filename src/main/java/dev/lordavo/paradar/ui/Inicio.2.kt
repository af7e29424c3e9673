package dev.lordavo.paradar.ui

import android.location.Location
import android.location.LocationManager
import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Red
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ----- Estado -----

// Contador que avanza cada 20 s mientras la pantalla principal está compuesta.
private val pulso = mutableIntStateOf(0)

@Composable
fun Paradar(
    perm: Permisos,
    alNavegar: (() -> Unit) -> Unit,
    alSolicitar: () -> Unit,
    alAbrirAjustes: () -> Unit,
    alPrivacidad: (String) -> Unit,
    alLocalizar: () -> Unit,
    alColor: (Color) -> Unit,
) {
    val context = LocalContext.current
    remember { Favoritos.init(context) }
    val pager = rememberPagerState { Tabs.size }
    val pila = remember { SnapshotStateList<Pant>() } // pantallas abiertas sobre las pestañas
    val scope = rememberCoroutineScope()
    val abre: (Pant) -> Unit = { destino ->
        pila.add(destino)
    }
    // With no stacked screens, back means returning to the first tab.
    val volver: () -> Unit = {
        if (pila.isNotEmpty()) pila.removeAt(pila.lastIndex)
        else scope.launch { pager.animateScrollToPage(0) }
    }
    var prog by remember { mutableFloatStateOf(0f) } // avance del gesto de atrás en vuelo
    var desdeIzq by remember { mutableStateOf(true) }

    // Atrás (también predictivo): primero cierra las pantallas apiladas y luego
    // vuelve a la primera pestaña.
    PredictiveBackHandler(pila.isNotEmpty() || pager.currentPage != 0) { progreso ->
        try {
            // The flow completes normally only when the back gesture is committed. A cancelled
            // gesture throws CancellationException, so the pop below is skipped, and finally still
            // resets prog.
            progreso.collect { evento ->
                prog = evento.progress
                desdeIzq = evento.swipeEdge == BackEventCompat.EDGE_LEFT
            }
            // Jumps without animation because the gesture already slid the layer off.
            if (pila.isNotEmpty()) pila.removeAt(pila.lastIndex) else pager.scrollToPage(0)
        } finally {
            prog = 0f
        }
    }

    val foto by Red.foto.collectAsState()
    val rutas by Red.rutas.collectAsState()
    val error by Red.error.collectAsState()
    var yo by remember { mutableStateOf<Location?>(null) }
    var localizando by remember { mutableStateOf(false) }
    val localiza: () -> Unit = {
        scope.launch {
            localizando = true
            // The value is null if there is no cached network fix. A missing permission also
            // yields null instead of crashing.
            yo = try {
                context.getSystemService(LocationManager::class.java)
                    ?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            } catch (e: SecurityException) {
                null
            }
            localizando = false
        }
    }

    // Refresco de la red al entrar y luego cada minuto.
    LaunchedEffect(Unit) {
        Red.refresca()
        // The loop ends only when the effect leaves composition.
        while (true) {
            delay(60_000)
            Red.refresca()
        }
    }
    LaunchedEffect(Unit) {
        while (true) {
            delay(20_000)
            // pulso is file-level, so every composable that reads it recomposes on each tick.
            pulso.intValue++
        }
    }
    val vidaApp = LocalLifecycleOwner.current
    // Cada vez que la app vuelve a primer plano se refrescan los autobuses.
    LaunchedEffect(vidaApp) {
        // The block runs each time the lifecycle reaches STARTED and is cancelled on STOP.
        vidaApp.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            Red.refrescaBuses()
        }
    }
    // Con la foto de la red cargada, pide la posición de los autobuses.
    LaunchedEffect(foto != null) { if (foto != null) Red.refrescaBuses() }
    val vivos by Red.vivos.collectAsState()
    // Con permiso de ubicación y sin posición todavía, localiza al usuario.
    LaunchedEffect(perm.ubicacion) { if (perm.ubicacion && yo == null) localiza() }

    // Solo "Compartir" conserva su color; en el resto se vuelve al rojo. Se evalúa
    // cada vez que cambia la cima de la pila.
    val arriba = pila.lastOrNull()
    LaunchedEffect(arriba) {
        // Also runs with an empty stack, because arriba is null there, and resets to red.
        if (arriba !is Pant.Compartir) alColor(rojo)
    }

    val fondo = MaterialTheme.colorScheme.background
    Box(
        Modifier
            .fillMaxSize()
            .background(if (prog > 0f) MaterialTheme.colorScheme.surfaceContainerLow else fondo)
    ) {
        val vacia = pila.isEmpty()
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Sin pantallas apiladas, la pestaña sigue el gesto de atrás.
                    if (vacia && pager.currentPage != 0) {
                        // A swipe from the left edge pushes the content right, and one from the
                        // right edge pushes it left. At prog 0.5 the shift is half the width.
                        translationX = (if (desdeIzq) 1f else -1f) * prog * size.width
                    }
                }
                .background(fondo)
        ) {
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f),
                beyondViewportPageCount = 1,
                userScrollEnabled = false,
                key = { it },
            ) { pagina ->
                if (pagina == 0) {
                    // Only page 0 has content. The other tabs render empty pages.
                    MapaLineas(foto, rutas, vivos, yo, localiza, abre)
                }
            }
            Barra(pager.currentPage) { pagina ->
                pila.clear()
                scope.launch { pager.animateScrollToPage(pagina) }
            }
        }
        pila.forEachIndexed { index, pant1 ->
            // Solo las dos últimas pintan y entran con avance; salir NO anima.
            if (index >= pila.size - 2) {
                // State is keyed by position and screen. A layer that drops out of the top-two
                // window and later comes back gets a new Animatable, so it slides in again from
                // the right.
                key(index, pant1) {
                    val entra = remember { Animatable(0f) }
                    LaunchedEffect(Unit) { entra.animateTo(1f, tween(260)) }
                    val esUltima = index == pila.size - 1
                    Box(
                        Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // Entra desde la derecha; la de arriba sigue además el gesto de atrás.
                                translationX = (1f - entra.value) * size.width +
                                    if (esUltima) (if (desdeIzq) 1f else -1f) * prog * size.width else 0f
                            }
                            .background(fondo)
                            // Los toques no atraviesan la capa hacia lo de debajo.
                            .pointerInput(Unit) { detectTapGestures { } },
                    ) {
                        when (pant1) {
                            Pant.Mapa -> MapaLineas(foto, rutas, vivos, yo, volver, abre)
                            Pant.Privacidad -> PrivacidadKt.Privacidad(volver, alPrivacidad)
                            Pant.Compartir -> PantallaInicio(perm, alNavegar, alSolicitar, alAbrirAjustes, alPrivacidad, alLocalizar, volver, alColor)
                            is Pant.Linea -> DetalleLinea(foto, pant1.codigo, pant1.sentido, volver, abre)
                            is Pant.Parada -> DetalleParada(foto, pant1.id, volver, abre)
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}
