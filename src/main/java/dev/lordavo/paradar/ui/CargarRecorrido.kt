package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import dev.lordavo.paradar.datos.Api

/** Recorrido de paradas de la línea [c] en el sentido actual. */
internal suspend fun cargarRecorrido(c: String, sentido: MutableState<String>) =
    Api.recorrido(c, leeSentido(sentido), true)
