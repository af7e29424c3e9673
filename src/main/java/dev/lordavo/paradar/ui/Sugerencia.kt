package dev.lordavo.paradar.ui

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import dev.lordavo.paradar.datos.Api
import dev.lordavo.paradar.datos.Geo
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Motor de sugerencia. Todos los tiempos en minutos desde las 00:00. */
object Sugerencia {

    /** Todos los recorridos (ida y vuelta de todas las líneas). */
    class Red(val lineas: List<Linea>, val recorridos: Map<Pair<String, String>, List<Parada>>)

    suspend fun carga(lineas: List<Linea>): Red = coroutineScope {
        val claves = lineas.flatMap { l -> l.sentidos.map { l.codigo to it } }
        val trabajos = claves.map { c ->
            async(Dispatchers.IO) { c to runCatching { Api.recorrido(c.first, c.second) }.getOrNull() }
        }
        /**
         * Directions whose fetch threw are dropped. A line can keep one direction and lose the
         * other.
         */
        Red(lineas, trabajos.awaitAll().filter { it.second != null }.toMap() as Map<Pair<String, String>, List<Parada>>)
    }

    sealed interface Donde {
        data object EnUA : Donde
        data class EnPueblo(val zona: String, val parada: Parada, val metros: Int) : Donde
        data object Lejos : Donde
    }

    private const val RADIO_UA = 1800.0

    // Solo hablamos de la red si estás a ≤ esta distancia de una parada.
    private const val MAX_PARADA = 4000.0
    // Centro de la UA, para la señal "estás en la UA".
    private const val UA_LAT = 38.38211
    private const val UA_LON = -0.50864

    /**
     * Parses "H:MM" or "HH:MM" into minutes since midnight, reading only the first two characters
     * after the colon, so "07:45" gives 465. Malformed text throws, and callers wrap the call in
     * runCatching.
     */
    private fun mins(h: String): Int = h.split(":").let { it[0].trim().toInt() * 60 + it[1].trim().take(2).toInt() }

    /**
     * Dónde estás: no solo la parada más cercana, sino si estás realmente cerca de una parada.
     * Si la más cercana está muy lejos, estás fuera de la red.
     */
    fun donde(red: Red, lat: Double, lon: Double): Donde {
        // Anywhere within 1800 m of the UA centre counts as EnUA, whatever stop is nearest.
        if (Geo.dist(lat, lon, UA_LAT, UA_LON) < RADIO_UA) return Donde.EnUA
        val pts = red.recorridos.values.flatten().filter { it.lat != null && it.lon != null }
        // If no stop has coordinates, the result is Lejos.
        val cerca = pts.minByOrNull { Geo.dist(lat, lon, it.lat!!, it.lon!!) } ?: return Donde.Lejos
        val metros = Geo.dist(lat, lon, cerca.lat!!, cerca.lon!!)
        if (metros > MAX_PARADA) return Donde.Lejos
        // A nearest stop in a UA zone also counts as EnUA.
        if (cerca.zona?.contains("UA") == true) return Donde.EnUA
        // If the nearest stop has no zona, the nearest non-UA stop that has one is used. Failing
        // that, the stop name is used.
        val zona = cerca.zona ?: pts.filter { it.zona != null && !it.zona.contains("UA") }
            .minByOrNull { Geo.dist(lat, lon, it.lat!!, it.lon!!) }?.zona ?: cerca.nombre
        return Donde.EnPueblo(zona, cerca, metros.toInt())
    }

    /**
     * Lists distinct non-UA zones from return routes, in order of first appearance.
     */
    fun destinos(red: Red): List<String> = red.recorridos
        .filterKeys { it.second == "Vuelta" }
        .values.flatMap { ps -> ps.mapNotNull { it.zona } }
        .filter { "UA" !in it }
        .distinct()

    data class Opcion(
        val linea: Linea,
        val sentido: String,
        val salida: String,       // hora de salida del recorrido (primera parada)
        val paradaNombre: String, // nombre de tu parada
        val pasa: String,         // a qué hora pasás por tu parada
        val minutos: Int,         // minutos desde ahora
    )

    /**
     * Ida de campus → pueblo: de las paradas cercanas (fuera de la UA) de cada línea, la próxima
     * salida tras [ahora], con su horario a tu parada y a qué hora pasás por ella.
     */
    fun ida(red: Red, lat: Double, lon: Double, ahora: Int): List<Opcion> =
        red.recorridos.filterKeys { it.second == "Ida" }.flatMap { (clave, paradas) ->
            val linea = red.lineas.firstOrNull { it.codigo == clave.first } ?: return@flatMap emptyList()
            val tuya = paradas
                .filter { it.lat != null && it.lon != null && it.zona?.contains("UA") != true }
                .minByOrNull { Geo.dist(lat, lon, it.lat!!, it.lon!!) } ?: return@flatMap emptyList()
            // Si incluso la parada más cercana queda muy lejos, esta línea no pasa "por tu zona".
            if (Geo.dist(lat, lon, tuya.lat!!, tuya.lon!!) > MAX_PARADA) return@flatMap emptyList()
            val horasPrincipio = paradas.first().horas // hora en que el autobús sale del campus
            // At most two trips are taken per line, then the soonest three overall.
            tuya.horas.mapIndexedNotNull { i, h ->
                val t = runCatching { mins(h) }.getOrNull() ?: return@mapIndexedNotNull null
                // Times up to 15 minutes in the past are kept, so minutos can be negative. For
                // example, ahora 600 and t 590 gives -10.
                if (t < ahora - 15) return@mapIndexedNotNull null
                // Index i pairs this stop's time with the first stop's time on the same trip. If
                // the first stop has no entry at i, that trip is dropped.
                val salida = horasPrincipio.getOrNull(i) ?: return@mapIndexedNotNull null
                Opcion(linea, "Ida", salida, tuya.nombre, h, t - ahora)
            }.take(2)
        }.sortedBy { it.minutos }.take(3)

    /**
     * Tu posición real para sugerir: prueba varios proveedores (red, GPS, pasivo) y se queda con
     * la fix reciente más precisa; si no hay ninguna, pide una nueva a cada proveedor con un tiempo
     * de espera; si tampoco, la última conocida más reciente de cualquier proveedor.
     */
    @Suppress("DEPRECATION")
    suspend fun ping(ctx: android.content.Context): Location? = withContext(Dispatchers.IO) {
        val okCoarse = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val okFine = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either permission is enough.
        if (!okCoarse && !okFine) return@withContext null // faltan permisos: no se puede localizar
        val lm = ctx.getSystemService(LocationManager::class.java)
        val proveedores = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // 1) la fix guardada más precisa que sea reciente
        val caché = proveedores.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 600_000 }
            .minByOrNull { it.accuracy }
        // A fix counts as recent if it is under 600 000 ms (10 minutes) old. The smallest accuracy
        // value is the most precise.
        if (caché != null) return@withContext caché
        // 2) ninguna reciente → pedir una nueva a cada proveedor (salvo el pasivo), en orden y con
        //    tiempo de espera; el primero que dé punto gana.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Providers are tried in list order, network before GPS. The first non-null fix is
            // returned. If none arrives, the last known fix of any age is used.
            for (p in proveedores.filter { it != LocationManager.PASSIVE_PROVIDER }) {
                // Network gets 6 s and GPS gets 12 s.
                val espera = if (p == LocationManager.NETWORK_PROVIDER) 6_000L else 12_000L
                val nueva = withTimeoutOrNull(espera) {
                    suspendCancellableCoroutine<Location?> { c ->
                        val señal = android.os.CancellationSignal()
                        // On timeout this cancels the pending provider request.
                        c.invokeOnCancellation { señal.cancel() }
                        val ex = java.util.concurrent.Executors.newSingleThreadExecutor()
                        // Each request gets its own executor, which is shut down in the callback.
                        // The isActive check stops a late fix from resuming after the timeout has
                        // cancelled the coroutine.
                        lm.getCurrentLocation(p, señal, ex) { loc -> ex.shutdown(); if (c.isActive) c.resume(loc) }
                    }
                }
                if (nueva != null) return@withContext nueva
            }
        }
        // 3) si no, la última de cualquier proveedor
        proveedores.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }.maxByOrNull { it.time }
    }

    /**
     * Vuelta a la UA: dada tu zona, la primera parada de esa zona en cada línea y las próximas
     * salidas tras [ahora].
     */
    fun vuelta(red: Red, zona: String, ahora: Int, lineaPreferida: String? = null): List<Opcion> =
        red.recorridos.filterKeys { it.second == "Vuelta" }.flatMap { (clave, paradas) ->
            val linea = red.lineas.firstOrNull { it.codigo == clave.first } ?: return@flatMap emptyList()
            // Si el usuario ya indicó su línea, solo esa: evita mezclarla con otras que pasan por la
            // misma zona pero no son la suya.
            if (lineaPreferida != null && !linea.etiqueta.equals(lineaPreferida, ignoreCase = true) &&
                !linea.codigo.equals(lineaPreferida, ignoreCase = true)
            )
                return@flatMap emptyList()
            // Uses the first stop of that zone along the route.
            val tuya = paradas.firstOrNull { it.zona == zona } ?: return@flatMap emptyList()
            val horasPrincipio = paradas.first().horas
            horasPrincipio.mapIndexedNotNull { i, h ->
                val t = runCatching { mins(h) }.getOrNull() ?: return@mapIndexedNotNull null
                // The grace period here is 10 minutes, not the 15 used for the outbound direction.
                if (t < ahora - 10) return@mapIndexedNotNull null
                // minutos counts from the departure at the first stop, not from the time the bus
                // passes your stop. If your stop has no time at i, the departure time is shown
                // instead.
                Opcion(linea, "Vuelta", h, tuya.nombre, tuya.horas.getOrNull(i) ?: h, t - ahora)
            }.take(2)
        }.sortedBy { it.minutos }.take(3)
}
