package dev.lordavo.paradar.ui

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Vuelca cada evento recibido en el progreso y en si llega desde la izquierda. */
internal class ProgresoCollector(
    private val prog: MutableFloatState,
    private val desdeIzq: MutableState<Boolean>,
) : FlowCollector<BackEventCompat> {
    override suspend fun emit(value: BackEventCompat) {
        guardarProgreso(prog, value.progress)
        // Only EDGE_LEFT means from the left; anything else stores false.
        guardarDesdeIzq(desdeIzq, value.swipeEdge == BackEventCompat.EDGE_LEFT)
    }
}
