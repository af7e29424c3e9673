package dev.lordavo.paradar.datos

// Una línea de bus: código interno, etiqueta visible y destinos por sentido.
data class Linea(
    val codigo: String,
    val etiqueta: String,
    val color: String,
    val destinoIda: String?,     // destino corto del sentido de ida, o null
    val destinoVuelta: String?,  // destino corto del sentido de vuelta, o null
    val sentidos: List<String>,
) {
    /** Destino según sentido ("Ida" o cualquier otro, que cuenta como vuelta); sin destino, la etiqueta. */
    fun destino(sentido: String): String = when (sentido) {
        "Ida" -> destinoIda ?: etiqueta
        else -> destinoVuelta ?: etiqueta
    }
}
