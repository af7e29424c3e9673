/*
 * One stop as shown: event times by name, pasada, coordinate flag, fixed flag and distance.
 */
package dev.lordavo.paradar.captura

data class ParadaEstado(
    val id: Int,
    val nombre: String,
    val zona: String?,
    val ev: Map<String, Long>,
    val pasada: Long?,
    val conCoord: Boolean,
    val fija: Boolean = false,
    val km: Double? = null,
)
