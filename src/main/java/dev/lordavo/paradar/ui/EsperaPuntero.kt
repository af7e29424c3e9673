package dev.lordavo.paradar.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Espera eventos del puntero uno tras otro, sin fin y sin hacer nada con ellos. */
internal suspend fun AwaitPointerEventScope.esperaPuntero() {
    // The loop never exits by itself; only cancellation or an exception ends it.
    while (true) awaitPointerEvent()
}
