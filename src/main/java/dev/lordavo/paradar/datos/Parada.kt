package dev.lordavo.paradar.datos

/** Descripción de una parada: nombre, zona, posición, fuente y horas. */
data class Parada(
    val id: Int,
    val nombre: String,
    val zona: String?,
    val lat: Double?,
    val lon: Double?,
    val fuente: String,
    val horas: List<String>,
    // Radio propio de la parada; null = vale el general.
    val radio: Int? = null,
    val fuentes: List<String> = emptyList(),
    val baliza: Int? = null,
    val notas: List<String?> = emptyList(),
    val aviso: String? = null)
