package dev.lordavo.paradar.ui

import dev.lordavo.paradar.datos.Api

/** Pide a la API la lista de líneas. */
internal suspend fun cargarLineas() = Api.lineas()
