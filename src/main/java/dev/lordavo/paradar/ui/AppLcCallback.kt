package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Recibe el color elegido y lo guarda en el estado `lc`.
 */
internal class AppLcCallback(private val lc: MutableState<Color>) : (Color) -> Unit {
    /**
     * Implementing the function type lets this object be passed wherever a (Color) -> Unit
     * callback is expected.
     */
    override operator fun invoke(p1: Color) {
        onColor(p1)
    }
    private fun onColor(color: Color) {
        actualizaLc(lc, color)
    }
}
