/*
 * Builds the app's main Compose screen: a three-page pager for home, search and favourites with a
 * bottom bar, and a stack of overlay screens (map, line detail, stop detail, privacy, sharing)
 * drawn over the pager. Paradar owns the navigation state. Its `abre` switches pages for tab
 * destinations and pushes everything else onto `pila`. Back, both the button and the predictive
 * gesture, pops that stack before it returns to the first page. Data from Red's state flows (foto,
 * rutas, error, vivos) and the user's position are passed down to each screen as plain parameters.
 * A file-level `pulso` counter ticks every 20 s, and any composable that reads the time through
 * ahoraMinD or ahoraMin recomposes on each tick, so minute counts stay current.
 */
@file:JvmName("InicioKt")

package dev.lordavo.paradar.ui

import androidx.activity.BackEventCompat
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MyLocation
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonGroupDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LoadingIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.ToggleButton
import androidx.compose.material3.ToggleButtonDefaults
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Favoritos.Fav
import dev.lordavo.paradar.datos.Parada
import dev.lordavo.paradar.datos.Red
import dev.lordavo.paradar.ui.MapaKt.luz
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.Normalizer
import java.time.LocalTime

/**
 * Colour of the stop icon tile in search results and of the "Ver todas" link on the home screen.
 */
private val Petroleo = Color(0xFF1F6F78)

/**
 * Quick-access tile: an icon and a label on a card at least 54 dp tall. The whole row is the click
 * target, so callers pass size and weight through `modifier`.
 */
@Composable
private fun Acceso(icono: ImageVector, ayuda: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = tarjeta(modifier.heightIn(min = 54.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp)
    ) {
        // El acceso a favoritos se resalta en rojo
        Icon(icono, null, Modifier.size(19.dp), tint = if (icono == Icons.Rounded.Star) Rojo else Tinta)
        // Callers pass labels with "\n" to get two or three lines, and the tight 15 sp line height
        // keeps those tiles compact.
        Text(
            ayuda, Modifier.padding(start = 10.dp), fontSize = 13.sp,
            fontWeight = FontWeight.Normal, lineHeight = 15.sp
        )
    }
}

/**
 * Bottom tab bar. `actual` is the pager's page index and must be 0, 1 or 2, because it indexes a
 * three-element list directly. A tap reports the tapped tab's index back through `alSeleccionar`.
 */
@Composable
private fun Barra(actual: Int, alSeleccionar: (Int) -> Unit) {
    Column(Modifier.background(Papel)) {
        // A 1.5 dp rule in the ink colour separates the bar from the page above it.
        HorizontalDivider(thickness = 1.5f.dp, color = Tinta)
        // One fixed list of three entries gives each tab its screen, icon and label, and its order
        // matches the pager's pages.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            listOf(
                Triple(Pant.Inicio, Icons.Rounded.Home, "Inicio"),
                Triple(Pant.Buscar, Icons.Rounded.Search, "Buscar"),
                Triple(Pant.Favoritos, Icons.Rounded.Star, "Favoritos"),
            ).forEach { (pantalla, iconoElemento, descripcion) ->
                // El índice de la pestaña sigue el orden Inicio, Buscar, Favoritos
                val activa = pantalla == listOf(Pant.Inicio, Pant.Buscar, Pant.Favoritos)[actual]
                // `weight(1f)` splits the width equally among the three tabs. The clip comes
                // before `clickable`, so the press ripple keeps the rounded shape.
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable { alSeleccionar(listOf(Pant.Inicio, Pant.Buscar, Pant.Favoritos).indexOf(pantalla)) }
                        .padding(vertical = 6.dp)
                ) {
                    // Only the active tab gets the amber pill with an ink border. Inactive tabs
                    // sit on plain white.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (activa) Ambar else Color.White)
                            .then(if (activa) Modifier.border(1.5f.dp, Tinta, RoundedCornerShape(8.dp)) else Modifier)
                            .padding(horizontal = 22.dp, vertical = 5.dp)
                    ) {
                        // The favourites tab swaps to the filled star while it is active. The
                        // other tabs keep their icon and only change tint.
                        Icon(if (activa && pantalla == Pant.Favoritos) Icons.Filled.Star else iconoElemento, descripcion, Modifier.size(24.dp), tint = if (activa) Led else Tinta)
                    }
                    // The active label is bold ink and the inactive ones are medium grey, so the
                    // selection shows without relying on colour alone.
                    Text(descripcion, Modifier.padding(top = 4.dp), color = if (activa) Tinta else Gris, fontSize = 12.sp, fontWeight = if (activa) FontWeight.Bold else FontWeight.Medium)
                }
            }
        }
    }
}

// ----- Estado -----

// Contador que avanza cada 20 s mientras la pantalla principal está compuesta.
private val pulso = mutableIntStateOf(0)

/**
 * Root composable of the UI. The host passes the permission state and callbacks. `conUbicacion` is
 * handed `localiza` when location permission is not granted. `alColor` receives a colour whenever
 * the top of the overlay stack changes. The rest are forwarded to the sharing screen or the
 * privacy links.
 */
@Composable
fun Paradar(
    perm: Permisos,
    conUbicacion: (() -> Unit) -> Unit,
    pidePermisoFondo: () -> Unit,
    pideSinOptimizar: () -> Unit,
    abrirUrl: (String) -> Unit,
    arrancaServicio: () -> Unit,
    alColor: (Color) -> Unit,
) {
    // The context is used both to set up Favoritos and, later, by `localizaYo`.
    val context = LocalContext.current
    remember { Favoritos.init(context) }
    // The page count comes from Tabs, so adding a tab there also grows the pager. Barra, however,
    // keeps its own fixed list of three.
    val pager = rememberPagerState { Tabs.size }
    // The last element is the visible top screen. As a snapshot list, every add or remove
    // recomposes the overlay layers below.
    val pila = remember { SnapshotStateList<Pant>() } // pantallas abiertas sobre las pestañas
    // Tab switches and pager scrolls are suspend calls, so they run in this scope, which is tied
    // to Paradar's composition.
    val scope = rememberCoroutineScope()
    // Las pestañas se cambian en el pager; el resto se apila.
    val abre: (Pant) -> Unit = { destino ->
        if (destino in Tabs) scope.launch { irAPestana(pager, destino) } else pila.add(destino)
    }
    // Pops the top overlay. With nothing stacked, it animates back to page 0. For example, stack
    // [Mapa, Parada] goes to [Mapa], and an empty stack on page 2 scrolls to page 0.
    val volver: () -> Unit = {
        if (pila.isNotEmpty()) pila.removeAt(pila.lastIndex)
        else scope.launch { pager.animateScrollToPage(0) }
    }
    // Progress of the back gesture in flight, from 0 to 1. It drives the sideways slide of
    // whichever layer is on top, and 0 means no gesture.
    var prog by remember { mutableFloatStateOf(0f) } // avance del gesto de atrás en vuelo
    // Which edge the gesture started from. It picks the sign of the slide, so the layer moves away
    // from the thumb.
    var desdeIzq by remember { mutableStateOf(true) }

    // Atrás (también predictivo): primero cierra las pantallas apiladas y luego
    // vuelve a la primera pestaña.
    PredictiveBackHandler(pila.isNotEmpty() || pager.currentPage != 0) { progreso ->
        try {
            // The flow ends normally when the user commits the back gesture. If the gesture is
            // cancelled, collect throws, so the pop below is skipped and only the finally block
            // runs.
            progreso.collect { evento ->
                prog = evento.progress
                desdeIzq = evento.swipeEdge == BackEventCompat.EDGE_LEFT
            }
            // Uses `scrollToPage` rather than animating, because the page has already slid out
            // with the gesture.
            if (pila.isNotEmpty()) pila.removeAt(pila.lastIndex) else pager.scrollToPage(0)
        } finally {
            // Reset on commit and on cancel alike, so every layer's translation snaps back to
            // zero.
            prog = 0f
        }
    }

    // Null until the network snapshot has loaded. Every screen shows a loading state while it is
    // null.
    val foto by Red.foto.collectAsState()
    // Route geometry keyed by line code and direction, passed to both maps.
    val rutas by Red.rutas.collectAsState()
    // Shown on the home page only when foto is still null.
    val error by Red.error.collectAsState()
    // The user's position, null until located. The state object itself is passed to `localizaYo`
    // so that function can write the result into it.
    val estadoYo = remember { mutableStateOf<DoubleArray?>(null) }
    // Later code uses yo[0] and yo[1] as the two coordinates passed to Red.cercanas.
    val yo by estadoYo
    // Whether a location lookup is running. The state object is also handed to `localizaYo`.
    val buscandoYo = remember { mutableStateOf(false) }
    // Home uses this flag to disable the locate button and change its text.
    var localizando by buscandoYo
    // Each call starts a new coroutine. Two quick taps can start two lookups, but the home button
    // is disabled as soon as `localizando` turns true.
    val localiza: () -> Unit = {
        scope.launch {
            // Set before the suspend call, so the button is disabled in the next frame rather than
            // after the lookup ends.
            localizando = true
            // Gets the context and both state holders. Where the position and the flag are updated
            // is up to `localizaYo`.
            localizaYo(context, estadoYo, buscandoYo)
        }
    }

    // Refresco de la red al entrar y luego cada minuto.
    LaunchedEffect(Unit) {
        // First load happens as soon as Paradar enters composition.
        Red.refresca()
        // The loop runs until Paradar leaves composition, which cancels the LaunchedEffect and its
        // delay.
        while (true) {
            // Waits 60 000 ms after each refresh returns, so refreshes come at least a minute
            // apart.
            delay(60_000)
            Red.refresca()
        }
    }
    // Ticks `pulso` while this screen is composed, which makes every reader of ahoraMinD
    // recompose.
    LaunchedEffect(Unit) {
        while (true) {
            // 20 000 ms, so minute counts shown on screen can lag the real time by up to 20 s.
            delay(20_000)
            // Only the change matters. The value is read and thrown away in ahoraMinD.
            pulso.intValue++
        }
    }
    // Keying the effect on the lifecycle owner restarts it if the owner changes.
    val vidaApp = LocalLifecycleOwner.current
    // Cada vez que la app vuelve a primer plano se refrescan los autobuses.
    LaunchedEffect(vidaApp) {
        // The block starts each time the lifecycle reaches STARTED and is cancelled when it drops
        // below STARTED, so it runs again on every return to the foreground.
        vidaApp.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Runs on each entry into STARTED.
            refrescoBuses()
        }
    }
    // Con la foto de la red cargada, pide la posición de los autobuses.
    LaunchedEffect(foto != null) { if (foto != null) Red.refrescaBuses() }
    // Live buses, also passed to both maps, the home chip and the map's bus card.
    val vivos by Red.vivos.collectAsState()
    // Con permiso de ubicación y sin posición todavía, localiza al usuario.
    LaunchedEffect(perm.ubicacion) { if (perm.ubicacion && yo == null) localiza() }

    // Solo "Compartir" conserva su color; en el resto se vuelve al rojo. Se evalúa
    // cada vez que cambia la cima de la pila.
    val arriba = pila.lastOrNull()
    // Keyed on the top overlay, so the effect runs on each push or pop that changes it, and also
    // at first composition with an empty stack.
    LaunchedEffect(arriba) {
        // The sharing screen receives `alColor` itself. For example, pushing Compartir calls
        // nothing here, while popping back to Mapa or to the tabs calls `alColor(Rojo)`.
        if (arriba !is Pant.Compartir) alColor(Rojo)
    }

    // Each layer paints this colour, so the lower one is hidden, except for the area a back
    // gesture slides away.
    val fondo = MaterialTheme.colorScheme.background
    // During a gesture the root shows `surfaceContainerLow`, which gives the strip uncovered by
    // the sliding layer a different shade.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (prog > 0f) MaterialTheme.colorScheme.surfaceContainerLow else fondo)
    ) {
        // Read during composition and captured by the graphics layer lambda below.
        val vacia = pila.isEmpty()
        // Tab area: the pager takes the remaining height above the bottom bar.
        Column(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Sin pantallas apiladas, la pestaña sigue el gesto de atrás.
                    if (vacia && pager.currentPage != 0) {
                        // This matches the handler, which scrolls to page 0 when nothing is
                        // stacked. For example, `prog` 0.3 on a 1080 px screen from the left edge
                        // gives a 324 px shift to the right.
                        translationX = (if (desdeIzq) 1f else -1f) * prog * size.width
                    }
                }
                .background(fondo)
        ) {
            // Swiping is off, so pages change only through the bar, `abre` or back. One page
            // beyond the viewport stays composed, and each page is keyed by its index.
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f),
                beyondViewportPageCount = 1,
                userScrollEnabled = false,
                key = { it },
            ) { pagina ->
                when (pagina) {
                    // Home is wrapped in Pagina for scrolling and insets. Its locate action runs
                    // `localiza` directly with permission and otherwise goes through
                    // `conUbicacion`.
                    0 -> Pagina {
                        Inicio(foto, error, yo, localizando, { if (perm.ubicacion) localiza() else conUbicacion(localiza) },
                            rutas, vivos, perm.ubicacion, abre)
                    }
                    // The search field asks for focus when its page becomes current. The effect is
                    // keyed on that flag, so it runs again each time the page is entered.
                    1 -> Buscar(foto, abre, pager.currentPage == 1)
                    else -> MisFavoritos(foto, abre)
                }
            }
            // A tap on any tab, even the current one, clears every stacked overlay before the
            // pager moves.
            Barra(pager.currentPage) { pagina ->
                pila.clear()
                scope.launch { pager.animateScrollToPage(pagina) }
            }
        }
        // Iterating the whole stack while only the top two indices compose keeps the memory cost
        // low. A screen that falls below them leaves composition.
        pila.forEachIndexed { index, pant ->
            // Solo las dos últimas pintan y entran con avance; salir NO anima.
            if (index >= pila.size - 2) {
                // The key is the pair of stack index and screen. When a screen comes back into the
                // top two after a pop, it is composed afresh: its remembered state starts over and
                // it slides in again.
                key(index, pant) {
                    // Starts at 0, which places the layer a full width to the right.
                    val entra = remember { Animatable(0f) }
                    // Runs once per keyed composition, taking 260 ms to slide the layer into
                    // place.
                    LaunchedEffect(Unit) { entra.animateTo(1f, tween(260)) }
                    // Only the top layer also follows the back gesture. The one beneath stays
                    // still, so it shows through.
                    val esUltima = index == pila.size - 1
                    // For example, `entra` at 0.5 on a 1080 px screen gives 540 px. A top layer
                    // during a gesture with `prog` 0.2 from the left edge moves a further 216 px.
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
                        // `abre` sends the tab screens to the pager, so they never land in the
                        // stack. The empty branch covers any other value.
                        when (pant) {
                            Pant.Mapa -> MapaLineas(foto, rutas, vivos, yo, volver, abre)
                            Pant.Privacidad -> Privacidad(volver, abrirUrl)
                            // The sharing screen gets every host callback, plus `alColor` to set
                            // its own colour, plus `volver`.
                            Pant.Compartir -> PantallaInicio(perm, conUbicacion, pidePermisoFondo, pideSinOptimizar, abrirUrl, arrancaServicio, volver, alColor)
                            is Pant.Linea -> DetalleLinea(foto, pant.codigo, pant.sentido, volver, abre)
                            is Pant.Parada -> DetalleParada(foto, pant.id, volver, abre)
                            else -> {}
                        }
                    }
                }
            }
        }
    }
}

/* ───────── Detalle de línea: ida/vuelta, paradas y cada salida ───────── */

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun DetalleLinea(foto: Red.Foto?, linea: String, dirInicial: String, volver: () -> Unit, abrir: (Pant) -> Unit) {
    // Line detail: a direction switch and every stop of the chosen direction as a vertical
    // timeline with its next three arrivals. While a no-service notice is active, stops show
    // timetable hours instead.
    Pagina {
        // The back arrow is shown because both `volver` and `conAtras` are given.
        Cabecera(volver, false, true)
        // `return@Pagina` leaves only the content lambda, so the header above stays on screen.
        if (foto == null) { LoadingIndicator(); return@Pagina }
        // A stack entry can outlive its line once a newer snapshot drops it.
        val l = foto.linea(linea) ?: run { Text("Esta línea ya no existe.", color = Gris); return@Pagina }
        // Survives recreation. It is also passed as a state object to the timetable loader below.
        val sentido = rememberSaveable { mutableStateOf(dirInicial) }
        var dir by sentido
        // Only directions that have a route in this snapshot count, always ordered Ida, then
        // Vuelta.
        val dirs = listOf("Ida","Vuelta").filter { foto.recorridos.containsKey(linea to it) }
        // Falls back when the chosen direction has no route. For example, a line with only a
        // Vuelta route opened as Ida switches to Vuelta. With no routes at all, it keeps
        // `dirInicial` and the stop list stays empty.
        if (dir !in dirs) dir = dirs.firstOrNull() ?: dirInicial
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Wider chip than the default 40, matching the detail title.
            ChapaLinea(l.etiqueta, l.color, 54)
            Text(Red.trayecto(foto, linea, dir), Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge)
        }
        // Fixed text describing which days the times apply to.
        Text("Lunes a viernes lectivos", Modifier.padding(top = 6.dp), color = Gris, style = MaterialTheme.typography.bodySmall)
        // The switch appears only when both directions exist.
        if (dirs.size > 1) Row(Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(ButtonGroupDefaults.ConnectedSpaceBetween, Alignment.CenterHorizontally)) {
            dirs.forEachIndexed { i, d ->
                val on = dir == d
                // The first button gets the leading connected shape and the second the trailing
                // one. `onCheckedChange` ignores its argument, so tapping the selected side keeps
                // it selected.
                ToggleButton(
                    checked = on,
                    onCheckedChange = { dir = d },
                    modifier = Modifier.weight(1f),
                    shapes = if (i == 0) ButtonGroupDefaults.connectedLeadingButtonShapes()
                        else ButtonGroupDefaults.connectedTrailingButtonShapes(),
                    colors = ToggleButtonDefaults.colors(
                        containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        checkedContainerColor = Tinta, checkedContentColor = Papel)
                ) {
                    // User-facing names for the two directions, the same wording used in search
                    // results.
                    Text(if (d == "Ida") "Hacia la UA" else "Vuelta a casa", fontWeight = FontWeight.Medium)
                }
            }
        }
        // Space before the optional notice.
        Spacer(Modifier.height(12.dp))
        // Draws nothing unless the snapshot has a no-service notice.
        SinServicio(foto)
        // Paradas con sus horas; solo se consultan cuando hay aviso de sin servicio
        val completo = remember(linea, dir) { mutableStateOf<List<Parada>?>(null) }
        // Null until loaded. It resets whenever line or direction changes, because the state
        // holder is remembered with those keys.
        val horario by completo
        // Also keyed on the notice, so the loader runs again when a notice appears or goes away.
        LaunchedEffect(linea, dir, foto.sinServicio) {
            // Gets the state holders and does its own work inside this effect. The result arrives
            // in `completo`.
            horarioCompletoCarga(foto, linea, sentido, completo)
        }
        // An empty list when the chosen direction has no route.
        val paradas = foto.recorridos[linea to dir] ?: emptyList()
        // A single parsed colour is shared by the timeline rail and the stop dots.
        val color = color(l.color)
        Column(Modifier.padding(top = 12.dp)) {
            // Arrivals are computed per stop from the same `ahoraMin()`, so a `pulso` tick
            // refreshes them all.
            paradas.forEachIndexed { i, p ->
                val prox = Red.proximas(foto, linea, dir, p.id, ahoraMin(), 3)
                // Also true for a single-stop route, where the first and last stop are the same.
                val ultima = i == paradas.lastIndex
                // Intrinsic minimum height lets the rail column below stretch to the text's
                // height. A tap opens that stop.
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).clickable { abrir(Pant.Parada(p.id)) }) {
                    // Trazo de la línea y punto de la parada
                    Box(Modifier.width(22.dp).fillMaxHeight()) {
                        // The rail starts 20 dp down on the first stop and fills only half the
                        // height on the last one, so it runs from the first dot to the last.
                        Box(Modifier.align(Alignment.TopCenter).width(4.dp).fillMaxHeight(if (ultima) 0.5f else 1f)
                            .padding(top = if (i == 0) 20.dp else 0.dp).background(color))
                        // The end stops get a 14 dp filled dot. Intermediate stops get a 10 dp
                        // hollow ring, filled with paper and bordered in the line colour.
                        Box(Modifier.align(if (ultima) Alignment.Center else Alignment.TopCenter)
                            .padding(top = if (ultima) 0.dp else 14.dp)
                            .size(if (i != 0 && !ultima) 10.dp else 14.dp).clip(CircleShape)
                            .background(if (i != 0 && !ultima) Papel else color).border(2.5.dp, color, CircleShape))
                    }
                    // Text column for the name, zone and times, to the right of the rail.
                    Column(Modifier.weight(1f).padding(start = 10.dp, top = 8.dp, bottom = 8.dp)) {
                        // End stops are bold, intermediate ones medium weight.
                        Text(p.nombre, fontWeight = if (i != 0 && !ultima) FontWeight.Medium else FontWeight.Bold)
                        // The zone line is present only for stops that have a zone.
                        p.zona?.let { Text(it, color = Gris, style = MaterialTheme.typography.bodySmall) }
                        // Timetable hours are used only under a no-service notice and once loaded,
                        // matched by stop id. In every other case the list is empty.
                        val horas = if (foto.sinServicio != null) horario?.firstOrNull { it.id == p.id }?.horas ?: emptyList() else emptyList()
                        // Upcoming arrivals win. The plain hour list appears only when there are
                        // none and hours exist, joined by two spaces.
                        if (prox.isNotEmpty()) Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Only the first arrival in the row is drawn larger.
                            prox.forEachIndexed { j, a -> Box(Modifier.padding(end = 12.dp)) { Minutos(a.minutos, a.hora, j == 0, a.fuente) } }
                        } else if (horas.isNotEmpty()) Text(horas.joinToString("  "), Modifier.padding(top = 3.dp), color = Tinta,
                            fontWeight = FontWeight.Normal, style = MaterialTheme.typography.bodySmall)
                    }
                    // No star on the last stop, because nothing departs from the end of a route.
                    if (!ultima) Estrella(Favoritos.Fav(linea, dir, p.id))
                }
            }
        }
        // Legend for the coloured dots that Minutos draws.
        Text("• medida con viajes reales   • en directo. El resto, horario oficial o estimado.", Modifier.padding(top = 14.dp),
            color = Gris, style = MaterialTheme.typography.labelSmall)
        // Bottom margin, so the last row clears the edge when scrolled.
        Spacer(Modifier.height(12.dp))
    }
}

/* ───────── Detalle de parada ───────── */

@Composable
private fun DetalleParada(foto: Red.Foto?, pid: Int, volver: () -> Unit, abrir: (Pant) -> Unit) = Pagina { ContenidoParada(foto, pid, volver, abrir) }

/** Búsqueda de líneas y paradas por texto, sin tener en cuenta las tildes. */
@Composable
private fun Buscar(foto: Red.Foto?, abrir: (Pant) -> Unit, enfocar: Boolean) {
    // Scrolls on its own instead of using Pagina, so no system-bar or side padding is added here.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // No `alVolver` is passed, so Cabecera shows no back arrow despite `conAtras`.
        Cabecera(portada = false, conAtras = true)
        // The query survives recreation and switching tabs away and back.
        var consulta by rememberSaveable { mutableStateOf("") }
        // `enfocar` turns true when this page becomes current, which triggers the field's focus
        // request.
        CampoBusqueda(consulta, { consulta = it }, "Buscar línea, parada o destino", enfocar)
        // The field stays visible while loading. Only the results are held back.
        if (foto == null) {
            // Sin datos de la red todavía: solo el indicador de carga.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Leaves the scrolling column early, so no results section is built.
            return@Column
        }
        // Trimmed and accent-free, so "  Sánchez " matches stored "Sanchez". An empty filter keeps
        // every line and stop.
        val filtro = sinTildes(consulta.trim())
        // Keys are sorted by line code and then by direction. Keys whose line `foto.linea` can't
        // find are dropped, and the rest match on label, code or route text.
        val lineas = foto.recorridos.keys
            .sortedWith(compareBy<Pair<String, String>>({ it.first }, { it.second }))
            .filter { (codigo, sentido) ->
                val linea = foto.linea(codigo) ?: return@filter false
                filtro.isEmpty() ||
                    sinTildes("${linea.etiqueta} ${linea.codigo} ${Red.trayecto(foto, codigo, sentido)}").contains(filtro)
            }
        // Stops match on name and zone. They are sorted by zone, then name, with a missing zone
        // treated as "" so those stops come first.
        val paradas = foto.paradas
            .filter { parada ->
                filtro.isEmpty() || sinTildes("${parada.nombre} ${parada.zona ?: ""}").contains(filtro)
            }
            .sortedWith(compareBy({ it.zona ?: "" }, { it.nombre }))
        // Shown only when both sections are empty. It quotes the raw query, not the normalised
        // filter.
        if (lineas.isEmpty() && paradas.isEmpty()) {
            Text(
                "Nada con «$consulta».",
                Modifier.padding(top = 16.dp),
                color = Gris,
                fontWeight = FontWeight.Medium,
            )
        }
        // Lines section header and one row per matching line and direction.
        if (lineas.isNotEmpty()) {
            Titulo("Líneas", Modifier.padding(top = 18.dp, bottom = 4.dp))
            // `!!` cannot fail here, because the filter above already dropped keys whose line was
            // not found.
            lineas.forEachIndexed { i, (codigo, sentido) ->
                val linea = foto.linea(codigo)!!
                // Próxima salida desde la primera parada del recorrido.
                val llegada = foto.recorridos[codigo to sentido]?.firstOrNull()?.let { primera ->
                    Red.proximas(foto, codigo, sentido, primera.id, ahoraMin(), 1).firstOrNull()
                }
                // A tap opens the detail for that line and direction.
                Column(Modifier.fillMaxWidth().clickable { abrir(Pant.Linea(codigo, sentido)) }) {
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Default 40 dp chip.
                        ChapaLinea(linea.etiqueta, linea.color)
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            // Route text, cut to one line.
                            Text(
                                Red.trayecto(foto, codigo, sentido),
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // With no departure left today from the first stop, the subtitle falls
                            // back to the direction name.
                            Text(
                                if (llegada != null) "Sale a las ${llegada.hora}"
                                else if (sentido == "Ida") "Hacia la UA" else "Vuelta a casa",
                                color = Gris,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Chevron hinting that the row opens a detail.
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Tinta)
                    }
                    // Dividers go between rows only, never after the last one.
                    if (i < lineas.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = Raya)
                    }
                }
            }
        }
        // Stops section, built the same way as lines.
        if (paradas.isNotEmpty()) {
            Titulo("Paradas", Modifier.padding(top = 18.dp, bottom = 4.dp))
            // For each stop, every route is scanned for its id. `distinctBy` on the label keeps
            // one chip per line, so Ida and Vuelta of the same line show once.
            paradas.forEachIndexed { i, parada ->
                // Líneas que pasan por la parada, una por etiqueta.
                val lineasParada = foto.recorridos
                    .filter { (_, lista) -> lista.distinct().any { it.id == parada.id } }
                    .keys
                    .mapNotNull { foto.linea(it.first) }
                    .distinctBy { it.etiqueta }
                // A tap opens the stop detail.
                Column(Modifier.fillMaxWidth().clickable { abrir(Pant.Parada(parada.id)) }) {
                    Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Fixed tile marking stop rows, set apart from the line chips.
                        Box(
                            Modifier.size(34.dp).clip(RoundedCornerShape(6.dp)).background(Petroleo),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Place, null, Modifier.size(18.dp), tint = Color.White)
                        }
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            // Stop name, cut to one line.
                            Text(
                                parada.nombre,
                                fontWeight = FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // An empty second line when the stop has no zone, so row heights stay
                            // the same.
                            Text(
                                parada.zona ?: "",
                                color = Gris,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // At most three chips, at 36 dp each, to leave room for the name.
                        lineasParada.take(3).forEach { linea ->
                            Box(Modifier.padding(start = 4.dp)) {
                                ChapaLinea(linea.etiqueta, linea.color, 36)
                            }
                        }
                    }
                    // Same rule as lines: no divider after the last stop.
                    if (i < paradas.size - 1) {
                        HorizontalDivider(thickness = 1.dp, color = Raya)
                    }
                }
            }
        }
        // Bottom margin.
        Spacer(Modifier.height(12.dp))
    }
}

/** Tarjeta con icono de búsqueda y un texto; pulsable solo si se da [alPulsar]. */
@Composable
private fun Caja(texto: String, alPulsar: (() -> Unit)? = null) {
    // Looks like a search field but is a plain tile. The click modifier is added only when
    // `alPulsar` is given.
    Row(
        Modifier.fillMaxWidth().tarjeta()
            .then(if (alPulsar != null) Modifier.clickable(onClick = alPulsar) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same icon size as the real search field.
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Tinta)
        // Grey text, styled like a placeholder.
        Text(texto, Modifier.padding(start = 10.dp), color = Gris, fontSize = 13.sp)
    }
}

/**
 * Search field: the hint sits under the input while the input is empty, and a clear icon appears
 * once there is text. It can request focus when it appears.
 */
@Composable
private fun CampoBusqueda(
    consulta: String,
    onConsulta: (String) -> Unit,
    hint: String,
    pedirFoco: Boolean = false,
) {
    // Remembered, so the same requester stays attached to the field across recompositions.
    val focus = remember { FocusRequester() }
    // Pide el foco al aparecer si se indica; si todavía no se puede, se ignora.
    LaunchedEffect(pedirFoco) {
        // Runs on first composition and each time `pedirFoco` changes. It acts only when the flag
        // is true.
        if (pedirFoco) {
            // `requestFocus` throws if the requester is not yet attached to a node. Any Throwable
            // is caught and discarded, so focus is simply not taken.
            try {
                focus.requestFocus()
            } catch (e: Throwable) {
            }
        }
    }
    // Card-styled row: icon, input and the optional clear button.
    Row(
        // altura = contenido + padding, no fija
        modifier = Modifier
            .fillMaxWidth()
            .tarjeta()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading icon.
        Icon(Icons.Outlined.Search, contentDescription = null, tint = Tinta, modifier = Modifier.size(18.dp))
        // The hint and the field share one Box, so the field draws over the hint at the same spot.
        Box(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            // The hint disappears on the first typed character.
            if (consulta.isEmpty()) {
                Text(hint, color = Gris, fontSize = 13.sp)
            }
            // Single line, with a red cursor and medium-weight 14 sp text.
            BasicTextField(
                value = consulta,
                onValueChange = onConsulta,
                singleLine = true,
                cursorBrush = SolidColor(Rojo),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = Tinta, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
            )
        }
        // The clear icon resets the query through the same callback used for typing.
        if (consulta.isNotEmpty()) {
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Borrar",
                tint = Gris,
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .clickable { onConsulta("") },
            )
        }
    }
}

/** Pequeña chapa con el nombre de una línea sobre su color. */
@Composable
fun ChapaLinea(nombre: String, color: String, tam: Int = 40) {
    // Texto en negro o blanco según la luminancia del color, para que se lea siempre.
    val c = color(color)
    // Luminance above 0.6 gets near-black text and anything darker gets white. This is the same
    // threshold the map chips use.
    val txt = if (luz(c.toArgb()) > 0.6) Color(0xFF1C1B19) else Color.White
    // Fixed 32 dp height. The width comes from `tam`: 40 by default, 54 in line detail and 36 in
    // search results.
    Box(
        modifier = Modifier
            .width(tam.dp)
            .height(32.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(c)
            .border(1.dp, Tinta.copy(alpha = 0.35f), RoundedCornerShape(5.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // Slightly negative letter spacing fits longer labels in the narrow chips.
        Text(nombre, color = txt, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp)
    }
}

/** Detalle de una parada: los recorridos que salen de ella y sus próximas llegadas. */
@Composable
private fun ContenidoParada(foto: Red.Foto?, id: Int, volver: () -> Unit, navegar: (Pant) -> Unit) {
    // Plain column, with no scroll of its own. DetalleParada puts it inside Pagina.
    Column(Modifier.fillMaxWidth()) {
        // The back arrow is shown because `volver` is given.
        Cabecera(volver, false, true)
        // Loading state when there is no snapshot yet.
        if (foto == null) { CircularProgressIndicator(); return@Column }
        // Stops are found by id, so a stack entry can outlive its stop once a newer snapshot drops
        // it.
        val parada = foto.paradas.find { it.id == id }
        if (parada == null) {
            Text("Parada no encontrada.", color = Gris)
            return@Column
        }
        // Stop name as the page title.
        Text(
            parada.nombre, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 4.dp)
        )
        // Zone shown in light grey under the name.
        parada.zona?.let { Text(it, color = Gris, fontWeight = FontWeight.Light) }
        // The first route entry for this stop that carries a notice is used, in the map's
        // iteration order. Other notices for the same stop are not shown.
        val aviso = foto.recorridos.values.flatten()
            .firstOrNull { it.id == id && it.aviso != null }?.aviso
        // Notice in red, when present.
        if (aviso != null) {
            Text(
                aviso, color = Rojo, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 8.dp)
            )
        }

        // Space before the optional no-service notice.
        Spacer(Modifier.height(12.dp))
        // Draws nothing unless the snapshot has a no-service notice.
        SinServicio(foto)

        // Solo recorridos que PASAN por esta parada sin terminar en ella
        // (desde la propia final no sale nada)
        val destinos = foto.recorridos
            .filter { (_, ps) -> ps.dropLast(1).any { it.id == id } }
            .keys.sortedWith(compareBy({ it.first }, { it.second }))

        // `dropLast(1)` leaves out each route's final stop. For route [A, B, C], stop B counts and
        // stop C does not. A stop that no route reaches also ends up here with the same text.
        if (destinos.isEmpty()) {
            Text(
                "Aquí termina el recorrido: no sale ningún bus desde esta parada.",
                color = Gris, fontWeight = FontWeight.Light, modifier = Modifier.padding(top = 12.dp)
            )
        }
        // Keys are sorted by line code, then direction.
        for ((codigo, sentido) in destinos) {
            // Routes whose line is missing from the snapshot are skipped.
            val linea = foto.linea(codigo) ?: continue
            // Up to three upcoming arrivals at this stop.
            val lleg = Red.proximas(foto, codigo, sentido, id, ahoraMin(), 3)
            // Una tarjeta por servicio: [chapa de la línea] [destino] [estrella],
            // y debajo las próximas llegadas; al pulsarla se abre la línea
            Column(
                tarjeta(Modifier.padding(top = 12.dp).fillMaxWidth())
                    .clickable { navegar(Pant.Linea(codigo, sentido)) }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
            ) {
                // Header row: chip, route text, star.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Default-width chip.
                    ChapaLinea(linea.etiqueta, linea.color)
                    // Route text may take two lines before it is cut.
                    Text(
                        Red.trayecto(foto, codigo, sentido), fontWeight = FontWeight.Medium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                    )
                    // Favorito para ESTA combinación línea+ruta+parada
                    Estrella(Fav(codigo, sentido, id))
                }
                // Divider between the header and the times.
                HorizontalDivider(
                    Modifier.padding(top = 8.dp, end = 8.dp, bottom = 6.dp),
                    thickness = 1.dp, color = Tinta
                )
                // Times row: label on the left, arrivals on the right.
                Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // El título de las horas en dos líneas
                    Text("Próximas\nllegadas", Modifier.weight(1f), color = Gris, fontSize = 10.sp, lineHeight = 12.sp)
                    // When nothing is left, a message takes the place of the arrivals.
                    if (lleg.isEmpty()) {
                        Text(
                            "Hoy no pasa ninguno más", color = Gris, fontWeight = FontWeight.Light,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // La primera llegada se marca aparte
                    lleg.forEachIndexed { i, llegada ->
                        Box(Modifier.padding(start = 12.dp)) {
                            // Only the first arrival is drawn larger.
                            Minutos(llegada.minutos, llegada.hora, i == 0, llegada.fuente)
                        }
                    }
                }
                // Each noted arrival becomes "hora · nota", and the list is reversed so the latest
                // one comes first. For example, notes at 08:10 and 08:40 print 08:40 first.
                val notas = lleg.mapNotNull { l -> l.nota?.let { "${l.hora} · $it" } }.reversed()
                // Every note gets its own red line under the times.
                for (nota in notas) {
                    Text(
                        nota,
                        color = Rojo, fontSize = 11.sp, fontWeight = FontWeight.Light, lineHeight = 14.sp,
                        modifier = Modifier.padding(top = 6.dp, end = 8.dp)
                    )
                }
            }
        }
        // Bottom margin.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Indicador de "en directo" (puntito que palpita suave entre apagado y encendido).
 */
@Composable
private fun Directo(texto: String, modifier: Modifier = Modifier) {
    // Parpadeo lento (opacidad 1 → 0.25)
    val parpadeo = rememberInfiniteTransition()
    // Fades from 1 to 0.25 over 800 ms and back again, so one full pulse lasts 1.6 s.
    val alfa by parpadeo.animateFloat(
        initialValue = 1f, targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        )
    )
    // Dark chip with the blinking dot and the label.
    Row(
        modifier.clip(RoundedCornerShape(6.dp)).background(Tinta).padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Punto que parpadea + etiqueta de texto
        Box(Modifier.size(7.dp).graphicsLayer { alpha = alfa }.clip(CircleShape).background(Rojo))
        // Small bold label, spaced out.
        Text(
            texto, color = Papel, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

/**
 * Favourite toggle for one line, direction and stop.
 */
@Composable
private fun Estrella(f: Fav) {
    // Every star collects the same shared flow, so toggling one star updates every star showing
    // the same favourite.
    val todos by Favoritos.todos.collectAsState()
    // Membership uses `in` with a freshly built Fav, so it depends on how Fav defines equality.
    val esta = f in todos
    IconButton(onClick = { Favoritos.alterna(f) }, modifier = Modifier.size(40.dp)) {
        // Filled amber star when saved, outline when not. The content description says what a tap
        // will do.
        Icon(
            if (esta) Icons.Filled.Star else Icons.Outlined.StarBorder,
            if (esta) "Quitar de favoritos" else "Añadir a favoritos",
            tint = if (esta) Ambar else Tinta
        )
    }
}

@Composable
fun Inicio(
    foto: Red.Foto?, error: Boolean, yo: DoubleArray?, locating: Boolean,
    onUbicar: () -> Unit, datosMapa: Map<Pair<String, String>, List<DoubleArray>>, busesEnVivo: List<Red.Bus>?,
    tienePermiso: Boolean, onNavigate: (Pant) -> Unit,
) {
    // Home page content. Paradar already wraps it in Pagina.
    Column(Modifier.padding(top = 6.dp)) {
        // No back arrow on a tab page, and the app name is shown large.
        Cabecera(conAtras = false, portada = true)
        // Opens the search tab through `onNavigate`, which Paradar routes to the pager.
        Caja("Buscar línea, parada o destino") { onNavigate(Pant.Buscar) }
        // A fixed 158 dp preview card holds the map and its overlays.
        Box(tarjeta(Modifier.padding(top = 12.dp).fillMaxWidth().height(158.dp))) {
            // Gets the same snapshot, routes, position and live buses as the full map, plus the
            // fractional current time, so the preview is redrawn on each `pulso` tick.
            MapaOsm(
                Modifier.fillMaxSize(), foto, datosMapa, yo, false, ahoraMinD(), LocalOscuro.current,
                buses = busesEnVivo,
                onParada = { onNavigate(Pant.Parada(it)) },
            )
            // Counts only buses whose source is "directo". A null list counts as zero.
            val vivos = (busesEnVivo ?: emptyList()).count { it.fuente == "directo" }
            // With no live bus, no chip is shown.
            if (vivos > 0) {
                // Singular or plural label, for example "3 BUSES EN DIRECTO".
                Directo(
                    if (vivos == 1) "1 BUS EN DIRECTO" else "$vivos BUSES EN DIRECTO",
                    Modifier.align(Alignment.TopEnd).padding(8.dp),
                )
            }
            // Tapping anywhere on the preview opens the full map
            Box(Modifier.fillMaxSize().clickable { onNavigate(Pant.Mapa) })
            // The expand icon is drawn above the click overlay but has no click handler of its
            // own, so a tap on it still reaches the overlay and opens the map.
            Box(
                Modifier.align(Alignment.BottomStart).padding(start = 8.dp, bottom = 18.dp).size(26.dp)
                    .clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surface)
                    .border(1.5.dp, Tinta, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Icon size inside the 26 dp square.
                Icon(Icons.Rounded.OpenInFull, "Ampliar mapa", Modifier.size(14.dp), tint = Tinta)
            }
        }

        // Section title for the three quick-access tiles.
        Titulo("Accesos rápidos", Modifier.padding(top = 14.dp, bottom = 8.dp))
        // Full-width tile for the line map.
        Acceso(Icons.Rounded.Map, "Mapa de líneas", Modifier.fillMaxWidth()) { onNavigate(Pant.Mapa) }
        // Intrinsic minimum height plus `fillMaxHeight` on both tiles keeps them the same height,
        // set by the three-line sharing label.
        Row(
            Modifier.padding(top = 8.dp).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The only caller that passes `Icons.Rounded.Star`, so this is the tile Acceso tints
            // red.
            Acceso(Icons.Rounded.Star, "Mis\nfavoritos", Modifier.weight(1f).fillMaxHeight()) { onNavigate(Pant.Favoritos) }
            // Opens the sharing screen, which also keeps its own colour, since Paradar skips
            // `alColor(Rojo)` for it.
            Acceso(Icons.Rounded.Share, "Compartir\nubicación\ndel bus", Modifier.weight(1f).fillMaxHeight()) { onNavigate(Pant.Compartir) }
        }

        // Bottom alignment lines up "Ver todas" with the last line of a two-line title.
        Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 2.dp), verticalAlignment = Alignment.Bottom) {
            // The heading switches to arrivals near the user once yo is known.
            Titulo(
                if (yo != null) "Próximas llegadas\ncerca de ti" else "Próximas salidas",
                Modifier.weight(1f),
            )
            // Opens the search tab, not a list of arrivals.
            Text(
                "Ver todas",
                Modifier.clickable { onNavigate(Pant.Buscar) }.padding(4.dp),
                color = Petroleo, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
        }

        when {
            // The error text replaces the spinner only while no snapshot exists. Once one has
            // loaded, later errors don't reach this screen.
            foto == null && error -> {
                Text(
                    "Sin conexión con el servidor. Lo reintento cada minuto.",
                    color = Gris, fontWeight = FontWeight.Medium,
                )
            }
            // Loading with no error yet.
            foto == null -> {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            else -> {
                // With a position, rows come from Red.cercanas using yo[0] and yo[1], so
                // yo needs two entries; without one, general departures are listed instead.
                SinServicio(foto)
                // One row per line and direction
                val llegadas = (yo?.let { Red.cercanas(foto, it[0], it[1], ahoraMin()) } ?: Red.salidas(foto, ahoraMin()))
                    .distinctBy { it.linea.etiqueta to it.sentido }.take(4)
                // The rows are cut to one per line and direction, then to at most four. The empty
                // message is suppressed while a no-service notice already explains why there are
                // no buses.
                if (llegadas.isEmpty() && foto.sinServicio == null) {
                    Text(
                        if (yo != null) "No queda ningún bus hoy cerca de ti." else "No quedan buses hoy.",
                        Modifier.padding(top = 6.dp),
                        color = Gris, fontWeight = FontWeight.Medium,
                    )
                }
                // Each row opens its stop, and the last one skips the divider.
                llegadas.forEachIndexed { i, ll ->
                    FilaLlegada(foto, ll, i == llegadas.lastIndex) { onNavigate(Pant.Parada(ll.parada.id)) }
                }
                // The locate button is offered only while there is no position. After that, the
                // list itself switches to nearby arrivals.
                if (yo == null) {
                    // Disabled while a lookup is running, so repeated taps don't start more
                    // lookups.
                    OutlinedButton(onClick = onUbicar, shape = ButtonDefaults.shape, enabled = !locating) {
                        Icon(Icons.Rounded.MyLocation, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        // Text reflects the state: searching, ready, or a hint that permission
                        // will be asked for.
                        Text(
                            when {
                                locating -> "Buscando dónde estás…"
                                tienePermiso -> "Ver lo que tengo cerca"
                                else -> "Ver lo que tengo cerca (pide ubicación)"
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }

        // Privacy link at the foot of the home page.
        Text(
            "Privacidad y datos",
            Modifier.padding(top = 18.dp).clip(RoundedCornerShape(8.dp)).clickable { onNavigate(Pant.Privacidad) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
            color = Gris, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        )
        // Bottom margin.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Full-screen line map. Line chips filter which route is highlighted, and tapping a bus shows a
 * card for that bus.
 */
@Composable
private fun MapaLineas(
    foto: Red.Foto?, rutas: Map<Pair<String, String>, List<DoubleArray>>,
    vivos: List<Red.Bus>?, yo: DoubleArray?, volver: () -> Unit,
    abrir: (Pant) -> Unit
) {
    // Selected line code, or null for "Todas". Survives recreation.
    var linSel by rememberSaveable { mutableStateOf<String?>(null) }
    // Identifies the tapped bus by the string "code|direction" and its departure time, so it can
    // be found again in each new bus list.
    var busSel by remember { mutableStateOf<Pair<String, String>?>(null) }
    // The map fills the screen and the controls float over it.
    Box(Modifier.fillMaxSize()) {
        // Reading the time through ahoraMinD makes this screen recompose on every `pulso` tick.
        val ahora = ahoraMinD()
        // Dark-mode flag forwarded to the map.
        val oscuro = LocalOscuro.current
        // Positional arguments: the `true` flag, the time, dark mode, the selected line, live
        // buses, then the stop and bus tap callbacks.
        MapaOsm(
            Modifier.fillMaxSize(), foto, rutas, yo,
            true, ahora, oscuro, linSel, vivos,
            { abrir(Pant.Parada(it)) },
            { b -> busSel = Pair(b.linea.codigo + "|" + b.sentido, b.salida) })
        // Top controls are kept below the status bar.
        Column(Modifier.statusBarsPadding().padding(12.dp)) {
            // Row with the back button and the screen title.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This square button runs volver.
                Box(
                    Modifier.size(44.dp).tarjeta().clickable(onClick = volver),
                    contentAlignment = Alignment.Center
                ) {
                    // Back icon inside the square button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Tinta)
                }
                // Title drawn on a card so it reads over the map.
                Text(
                    "Mapa de líneas",
                    Modifier.padding(start = 10.dp).tarjeta().padding(horizontal = 12.dp, vertical = 8.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // Chips appear only once the snapshot exists.
            if (foto != null) {
                // Chips wrap onto new rows with 8 dp gaps.
                FlowRow(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Solo las líneas con recorrido dibujable; null es la opción "Todas"
                    val lineas = foto.lineas
                        .filter { linea -> foto.recorridos.keys.any { it.first == linea.codigo } }
                        .distinctBy { it.codigo }
                    (listOf(null) + lineas).forEach { linea ->
                        val sel = linSel == linea?.codigo
                        // The "Todas" chip has no line colour and uses ink instead.
                        val c = linea?.let { color(it.color) } ?: Tinta
                        // Line code "9AP" is given a longer label on the map. Every other line
                        // shows its own label.
                        val texto = linea?.let { if (it.codigo == "9AP") "9A Petrer" else it.etiqueta } ?: "Todas"
                        // One chip per entry, with the line colour when selected and the surface
                        // colour otherwise.
                        Text(
                            text = texto,
                            fontWeight = FontWeight.Bold,
                            color = if (sel) {
                                // A selected chip picks dark or white text from its background's
                                // luminance, using the same 0.6 threshold as ChapaLinea.
                                if (luz(c.toArgb()) > 0.6) Led else Color.White
                            } else Tinta,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (sel) c else MaterialTheme.colorScheme.surface)
                                .border(1.5.dp, if (sel) c else Tinta, RoundedCornerShape(8.dp))
                                .clickable { linSel = linea?.codigo }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
        // El bus seleccionado se identifica por "código|sentido" y la hora de salida
        val bus = busSel?.let { (key, salida) ->
            (vivos ?: (if (foto != null) Red.buses(foto, ahoraMinD()) else null))
                .orEmpty()
                .firstOrNull { it.linea.codigo + "|" + it.sentido == key && it.salida == salida }
        }
        // Bottom column with the optional bus card and the legend, kept above the navigation bar.
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(start = 12.dp, end = 12.dp, bottom = 26.dp)
        ) {
            // The card only shows while the selected bus still exists in the current list. If the
            // bus drops out, the card vanishes but busSel stays set.
            if (bus != null) {
                // A tap on the card opens that bus's line in that direction.
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp).tarjeta()
                        .clickable { abrir(Pant.Linea(bus.linea.codigo, bus.sentido)) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Line chip for the selected bus.
                    ChapaLinea(bus.linea.etiqueta, bus.linea.color, 40)
                    // Text column: departure and direction, then next stop and source.
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For example, "Salida 08:15 · Ida".
                            Text(
                                "Salida " + bus.salida + " · " + bus.sentido,
                                color = Tinta,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The blinking chip appears only for live buses.
                            if (bus.fuente == "directo") Directo("EN DIRECTO", Modifier.padding(start = 8.dp))
                        }
                        // Next stop, when known.
                        val sig = bus.siguiente
                        // For a scheduled bus with a known next stop, this gives "Próxima: <stop>
                        // · <time>" and then a second line naming the estimate's source. A live
                        // bus gets no source line.
                        Text(
                            (if (sig != null)
                                "Próxima: " + sig + (bus.siguienteHora?.let { " · " + it } ?: "")
                            else "") + when (bus.fuente) {
                                "directo" -> ""
                                "medida" -> "\nPosición estimada con viajes reales"
                                else -> "\nPosición estimada por horario"
                            },
                            color = Gris,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Close clears the selection, which removes the card.
                    Icon(
                        Icons.Default.Close, "Cerrar",
                        tint = Gris,
                        modifier = Modifier.size(36.dp).clip(CircleShape)
                            .clickable { busSel = null }.padding(8.dp)
                    )
                }
            }
            // Legend for line styles and bus markers, always shown.
            Text(
                "Continua: hacia la UA · discontinua: vuelta. Aro rojo = en directo (GPS de viajeros); el resto, estimados con viajes reales u horario.",
                style = MaterialTheme.typography.labelSmall,
                color = Tinta,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.tarjeta().padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}

/**
 * Favourites tab: every saved favourite that still resolves against the snapshot, filtered by a
 * search box, each with its next three arrivals.
 */
@Composable
private fun MisFavoritos(foto: Red.Foto?, abrir: (Pant) -> Unit) {
    // Wrapped in Pagina for scrolling and insets.
    Pagina {
        // Tab page header: no back arrow, large app name.
        Cabecera(conAtras = false, portada = true)
        // Page heading.
        Text(
            "Mis favoritos", fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        )
        // The query survives recreation.
        var q by rememberSaveable { mutableStateOf("") }
        // No autofocus, unlike the search tab.
        CampoBusqueda(q, { q = it }, "Buscar en mis favoritos")

        // Collected before the null check on foto, so a later change to the favourites still
        // recomposes the page.
        val favs by Favoritos.todos.collectAsState()
        // Without a snapshot, favourites can't be resolved to lines and stops.
        if (foto == null) {
            // Sin foto de la red todavía: indicador de carga.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Leaves the content lambda, so nothing below the spinner is built.
            return@Pagina
        }
        // Space before the optional notice.
        Spacer(Modifier.height(12.dp))
        // No-service notice, when the snapshot has one.
        SinServicio(foto)
        // The hint appears only when nothing is saved at all. If the search filters out every
        // favourite, the page just ends with no message.
        if (favs.isEmpty()) {
            Text(
                "Aún no tienes favoritos. Toca la estrella en cualquier parada " +
                    "de una línea y la tendrás aquí con sus próximas llegadas.",
                color = Gris, fontWeight = FontWeight.Normal,
                modifier = Modifier.padding(top = 12.dp),
            )
            // Stops here, so the resolving code below never runs on an empty list.
            return@Pagina
        }

        // Búsqueda sin tildes. Cada favorito se resuelve contra la foto de
        // la red: uno cuya línea o parada ya no está se queda fuera de la lista.
        val q2 = sinTildes(q.trim())
        // A favourite needs its line in the snapshot and its stop on the saved route. If either is
        // missing, `mapNotNull` drops it silently, but it stays saved.
        val resueltos = favs.mapNotNull { f ->
            val linea = foto.linea(f.codigo) ?: return@mapNotNull null
            // The stop is searched only along the saved direction's route, not in the global stop
            // list.
            val parada = foto.recorridos[f.codigo to f.sentido]
                ?.firstOrNull { it.id == f.parada }
                ?: return@mapNotNull null
            // The resolved triple carries the line and stop objects used for display.
            Triple(f, linea, parada)
        }.filter { (f, linea, parada) ->
            q2.isEmpty() || sinTildes("${linea.etiqueta} ${parada.nombre} ${parada.zona.orEmpty()} " +
                Red.trayecto(foto, f.codigo, f.sentido)).contains(q2)
        }
        for ((f, linea, parada) in resueltos) {
            // Up to three upcoming arrivals at the saved stop.
            val proximas = Red.proximas(foto, f.codigo, f.sentido, f.parada, ahoraMin(), 3)
            // A tap opens the line detail, not the stop.
            Column(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .tarjeta()
                    .clickable { abrir(Pant.Linea(f.codigo, f.sentido)) }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            ) {
                // Header: chip, stop name and route text, star.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Default-width chip.
                    ChapaLinea(linea.etiqueta, linea.color)
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        // Stop name, cut to one line.
                        Text(
                            parada.nombre, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Route text, small and grey, cut to one line.
                        Text(
                            Red.trayecto(foto, f.codigo, f.sentido),
                            fontSize = 11.sp, color = Gris, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Estrella(f)
                }
                // Divider between header and times.
                HorizontalDivider(
                    Modifier.padding(top = 8.dp, end = 8.dp, bottom = 6.dp),
                    thickness = 1.dp, color = Tinta,
                )
                // Times row, laid out like ContenidoParada's.
                Row(Modifier.padding(end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Two-line label on the left.
                    Text(
                        "Próximas\nllegadas", fontSize = 10.sp, color = Gris, lineHeight = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    // A message replaces the arrivals when none are left today.
                    if (proximas.isEmpty()) {
                        Text(
                            "Hoy no pasa ninguno más", color = Gris, fontWeight = FontWeight.Normal,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // The index marks only the first arrival as primary.
                        for ((i, ll) in proximas.withIndex()) {
                            Box(Modifier.padding(start = 12.dp)) {
                                // Named arguments make clear which flag is which.
                                Minutos(ll.minutos, ll.hora, primero = i == 0, fuente = ll.fuente)
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Formats a wait time. `n` is whole minutes to arrival, `hora` is shown for long waits, `primero`
 * enlarges it, and `fuente` decides the coloured dot.
 */
@Composable
private fun Minutos(n: Int, hora: String, primero: Boolean, fuente: String) {
    // 18 sp for the first arrival in a row, 14 sp for the rest.
    val tam = (if (primero) 18 else 14).sp
    // Built as annotated text so the number and the "min" unit can differ in size and colour.
    val texto = buildAnnotatedString {
        when {
            // Anything under one minute, negatives included, reads "ahora".
            n < 1 -> withStyle(SpanStyle(fontSize = tam, fontWeight = FontWeight.Bold)) { append("ahora") }
            // From 1 to 89 minutes it shows the count, for example "12 min". At 90 or more the
            // clock time is shown instead.
            n < 90 -> {
                withStyle(
                    SpanStyle(fontSize = tam, fontWeight = if (primero) FontWeight.Bold else FontWeight.Medium),
                ) { append("$n") }
                // The unit is always small and grey, whatever `primero` says.
                withStyle(SpanStyle(color = Gris, fontSize = 10.sp, fontWeight = FontWeight.Normal)) { append(" min") }
            }
            else -> {
                // A partir de 90 minutos se muestra la hora.
                withStyle(SpanStyle(fontSize = tam, fontWeight = if (primero) FontWeight.Bold else FontWeight.Medium)) { append(hora) }
            }
        }
    }
    // Text plus an optional dot on the right.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Ink colour for every form of the text.
        Text(texto, color = Tinta)
        // Punto de aviso para las llegadas con fuente "directo", "medida" u "observada".
        if (fuente == "directo" || fuente == "medida" || fuente == "observada") {
            // "medida" gets a green dot, while "directo" and "observada" share red.
            val medida = fuente == "medida"
            // 6 dp dot, 3 dp after the text.
            Box(
                Modifier
                    .padding(start = 3.dp)
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (medida) Color(0xFF2F7D4A) else Rojo),
            )
        }
    }
}

@Composable
fun Pagina(contenido: @Composable ColumnScope.() -> Unit) {
    // Scrolling is applied before the system-bar padding, so the insets become part of the
    // scrolled content rather than a fixed frame.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .systemBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp),
        content = contenido,
    )
}

/** Las pestañas del pager, en su orden. */
val Tabs = listOf(Pant.Inicio, Pant.Buscar, Pant.Favoritos)

/**
 * Cabecera de cada pantalla: la flecha de volver cuando hay [alVolver] y [conAtras], y el nombre
 * de la app, en grande en la portada de una pestaña.
 */
@Composable
fun Cabecera(alVolver: (() -> Unit)? = null, portada: Boolean = false, conAtras: Boolean = false) {
    // Header row with an optional back arrow and the app name.
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both are needed. A caller that sets `conAtras` without a callback gets no arrow.
        if (conAtras && alVolver != null) {
            // The back arrow calls the given callback.
            IconButton(onClick = alVolver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás", tint = Tinta) }
        }
        // Large headline on tab pages, small title on detail screens.
        Text("Paradar", color = Tinta, fontWeight = FontWeight.Bold,
            style = if (portada) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium)
    }
}

/** Título de una sección. */
@Composable
fun Titulo(texto: String, modifier: Modifier = Modifier) {
    // Shared section title style. The 19 sp line height keeps two-line titles compact.
    Text(texto, modifier, color = Tinta, fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 19.sp)
}

/** Aviso de que hoy no hay servicio: el motivo y, si se sabe, cuándo vuelve. */
@Composable
private fun SinServicio(foto: Red.Foto) {
    // Returns early, drawing nothing, when there is no notice. Otherwise the pair gives the reason
    // and an optional next service date.
    val (motivo, proximo) = foto.sinServicio ?: return
    // Notice card with a gap below it.
    Column(tarjeta(Modifier.fillMaxWidth().padding(bottom = 8.dp)).padding(12.dp)) {
        // A blank reason falls back to a generic message.
        Text(motivo.ifBlank { "Hoy no hay servicio." }, color = Rojo, fontWeight = FontWeight.Bold)
        // The next service line appears only when known.
        proximo?.let { Text("Próximo servicio: $it", color = Gris, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Una llegada: chapa de la línea, trayecto, parada (y distancia) y los minutos que faltan. */
@Composable
private fun FilaLlegada(foto: Red.Foto, ll: Red.Llegada, ultima: Boolean, alPulsar: () -> Unit) {
    // The whole row is the click target.
    Column(Modifier.fillMaxWidth().clickable(onClick = alPulsar)) {
        // Chip, texts, then wait time.
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Default-width chip.
            ChapaLinea(ll.linea.etiqueta, ll.linea.color)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Route text, cut to one line.
                Text(Red.trayecto(foto, ll.linea.codigo, ll.sentido), fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Distance is appended when known, for example "Plaza · 120 m".
                Text(ll.parada.nombre + (ll.metros?.let { " · $it m" } ?: ""), color = Gris,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Always drawn as primary, since each row shows a single arrival.
            Minutos(ll.minutos, ll.hora, true, ll.fuente)
        }
        // No divider after the last row.
        if (!ultima) HorizontalDivider(thickness = 1.dp, color = Raya)
    }
}

/** Fondo de tarjeta (papel, borde de tinta, esquinas redondeadas): vale `tarjeta(m)` y `m.tarjeta()`. */
val tarjeta: @Composable Modifier.() -> Modifier = {
    clip(RoundedCornerShape(10.dp)).background(Papel).border(1.5.dp, Tinta, RoundedCornerShape(10.dp))
}

/** El texto en minúsculas y sin tildes ni diéresis, para comparar sin tenerlas en cuenta. */
fun sinTildes(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

/** Minutos desde las 00:00 de ahora, con fracción. Lee [pulso]: quien lo usa al componer se recompone en cada tic. */
fun ahoraMinD(): Double {
    // The read is for its side effect only: it registers a snapshot read, so any composable
    // calling this recomposes each time `pulso` ticks.
    pulso.intValue
    // Seconds since midnight divided by 60, so 08:30:30 gives 30 630 / 60 = 510.5.
    return LocalTime.now().toSecondOfDay() / 60.0
}

/** Minutos enteros desde las 00:00 de ahora. */
fun ahoraMin(): Int = ahoraMinD().toInt()
