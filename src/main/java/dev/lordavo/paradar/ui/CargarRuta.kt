package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import dev.lordavo.paradar.datos.Api
import dev.lordavo.paradar.datos.Linea

/** Trazado de la línea en el sentido actual. */
internal suspend fun cargarRuta(linea: Linea, sentido: MutableState<String>) =
    Api.ruta(linea.codigo, leeSentido(sentido))
