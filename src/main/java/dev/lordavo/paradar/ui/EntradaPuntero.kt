package dev.lordavo.paradar.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import unnamed.rv1
import unnamed.uc1

/** Gestor de puntero que solo espera eventos mediante [esperaPuntero]. */
internal object EntradaPuntero : PointerInputEventHandler {
    /**
     * The receiver must be an rv1, or the cast throws ClassCastException.
     */
    override suspend fun uc1.invoke() {
        (this as rv1).Q0 { esperaPuntero(this) }
    }
}
