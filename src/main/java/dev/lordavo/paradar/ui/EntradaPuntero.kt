package dev.lordavo.paradar.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Gestor de puntero que solo espera eventos mediante [esperaPuntero]. */
internal object EntradaPuntero : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope { esperaPuntero() }
    }
}
