package dev.lordavo.paradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.lordavo.paradar.datos.Red

@Composable
fun MapaOsm(
    modifier: Modifier, foto: Red.Foto?, lineas: Map<Pair<String, String>, List<DoubleArray>>, yo: DoubleArray?,
    interactivo: Boolean, tiempo: Double, oscuro: Boolean, codigo: String? = null, buses: List<Red.Bus>? = null,
    onParada: (Int) -> Unit = MapaKt::ignorarIndice, alBus: (Red.Bus) -> Unit = MapaKt::ignorarBus,
) {
    val context = LocalContext.current
    val encuadre = remember { Encuadre() }
    val mapaVista = remember { MapaKt.nuevoMapa(context, interactivo) }
    val propietarioVida = LocalLifecycleOwner.current
    // The lifecycle effect is rebuilt when either the view or the lifecycle owner changes.
    DisposableEffect(propietarioVida, mapaVista) { MapaKt.efectoDisposicion(propietarioVida, mapaVista, this) }
    AndroidView(
        factory = { MapaKt.crearVista(mapaVista, it) },
        modifier = modifier,
        update = { MapaKt.pintarMapa(oscuro, foto, lineas, buses, tiempo, yo, encuadre, interactivo, codigo, onParada, alBus, it) },
    )
}
