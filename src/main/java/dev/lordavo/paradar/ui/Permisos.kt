package dev.lordavo.paradar.ui

/** Permisos concedidos, en el orden en que los lee MainActivity.refresca. */
data class Permisos(
    val ubicacion: Boolean = false,
    val fondo: Boolean = false,
    val bateria: Boolean = false,
    val avisos: Boolean = false,
)
