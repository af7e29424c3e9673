package dev.lordavo.paradar.datos

/** Una posición de bus vivo tal como viene del API, ya en el modelo de la app. */
data class BusApi(
    val linea: String,
    val sentido: String,
    val salida: String,
    val lat: Double,
    val lon: Double,
    val rumbo: Double,
    val fuente: String,
    /** Próxima parada de la salida; null si el backend no la manda. */
    val siguiente: String?,
    /** Hora prevista en la próxima parada; null si el backend no la manda. */
    val siguienteHora: String?,
)
