package dev.lordavo.paradar.ui

import dev.lordavo.paradar.datos.Red
import kotlinx.coroutines.delay

/** Refresca los buses al momento y después cada 15 segundos, sin fin. */
internal suspend fun refrescoBuses() {
    Red.refrescaBuses()
    while (true) {
        // Loops until the calling coroutine is cancelled, which delay lets it observe.
        delay(15_000L)
        Red.refrescaBuses()
    }
}
