package dev.lordavo.paradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.lordavo.paradar.datos.Red

// Each parameter owns a two-bit field in the masks. When the caller left a field at zero,
// the composer is asked, and the field then records changed or unchanged.
// tiempo is compared directly against the stored slot. The new value is written only
// on a mismatch.
// Bits in defectos mark parameters the caller omitted (codigo, buses, alParada, alBus). An
// omitted parameter gets both of its bits set, so it is never seen as changed.
// Runs the body unless every parameter is known to be unchanged and nothing forces a run.
// On a skip the incoming values are kept, so the recompose block below still receives
// them.
// The block reruns this function with bit 1 set in the mask, so the body runs instead
// of being skipped.
@Composable
fun MapaOsm(
    modifier: Modifier, foto: Red.Foto?, lineas: Map<Pair<String, String>, List<DoubleArray>>, yo: DoubleArray?,
    interactivo: Boolean, tiempo: Double, oscuro: Boolean, codigo: String? = null, buses: List<Red.Bus>? = null,
    onParada: (Int) -> Unit = MapaKt::ignorarIndice, alBus: (Red.Bus) -> Unit = MapaKt::ignorarBus,
) {
    // Remembered values are read in a fixed order: callbacks, encuadre, map view,
    // lifecycle effect, factory, update. Adding or reordering one shifts every slot after
    // it.
    val context = LocalContext.current
    val encuadre = remember { Encuadre() }
    val mapaVista = remember { MapaKt.nuevoMapa(context, interactivo) }
    val propietarioVida = LocalLifecycleOwner.current
    // The lifecycle effect is rebuilt when either the view or the lifecycle owner changes.
    DisposableEffect(propietarioVida, mapaVista) { MapaKt.efectoDisposicion(propietarioVida, mapaVista, this) }
    // se usa | para que todas las comprobaciones del compositor se ejecuten
    // The update is rebuilt whenever any input it captures changes. Otherwise the stored
    // one is reused.
    AndroidView(
        factory = { MapaKt.crearVista(mapaVista, it) },
        modifier = modifier,
        update = { MapaKt.pintarMapa(oscuro, foto, lineas, buses, tiempo, yo, encuadre, interactivo, codigo, onParada, alBus, it) },
    )
}
