package dev.lordavo.paradar.datos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Repositorio único: estado a nivel de proceso.
object Red {
    data class Bus(val linea: Linea, val sentido: String, val lat: Double, val lon: Double,
                   val salida: String, val fuente: String = "prevista",
                   val siguiente: String? = null, val siguienteHora: String? = null)
    data class Llegada(val linea: Linea, val sentido: String, val parada: Parada, val hora: String,
                       val minutos: Int, val fuente: String, val metros: Int? = null, val nota: String? = null)

    class Foto(
        val lineas: List<Linea>,
        val recorridos: Map<Pair<String, String>, List<Parada>>,
        val sinServicio: Pair<String, String?>?,
        val en: Long,
    ) {
        /**
         * When a stop appears on several routes, the first occurrence is kept.
         */
        val paradas: List<Parada> by lazy { recorridos.values.flatten().distinctBy { it.id } }
        fun linea(codigo: String): Linea? = lineas.firstOrNull { it.codigo == codigo }
    }

    private val _foto = MutableStateFlow<Foto?>(null)
    val foto: StateFlow<Foto?> = _foto
    // Geometrías de cada (línea, sentido). Se piden al primer refresco con éxito y se conservan.
    private val _rutas = MutableStateFlow<Map<Pair<String, String>, List<DoubleArray>>>(emptyMap())
    val rutas: StateFlow<Map<Pair<String, String>, List<DoubleArray>>> = _rutas
    val error = MutableStateFlow(false)
    // Posiciones en vivo. null = el backend no responde.
    private val _vivos = MutableStateFlow<List<Bus>?>(null)
    val vivos: StateFlow<List<Bus>?> = _vivos

    // Descarga las líneas y, en paralelo, el recorrido de cada (línea, sentido); los que fallan se omiten.
    private suspend fun carga(): Foto = coroutineScope {
        // Only this load's route replies may leave a no-service notice (those with service omit it).
        Api.sinServicio = null
        val lineas = withContext(Dispatchers.IO) { Api.lineas() }
        val pares = lineas.flatMap { l -> l.sentidos.map { s -> l.codigo to s } }
        val recorridos = pares.map { (l, s) ->
            async(Dispatchers.IO) { (l to s) to runCatching { Api.recorrido(l, s) }.getOrNull() }
        }.awaitAll().mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        Foto(lineas, recorridos, Api.sinServicio, System.currentTimeMillis())
    }

    // Geometrías de cada (línea, sentido), pedidas en paralelo. Las que fallan o tienen menos de dos
    // puntos se descartan.
    private suspend fun cargaRutas(foto: Foto) {
        coroutineScope {
            _rutas.value = foto.recorridos.keys.map { par ->
                async(Dispatchers.IO) { par to runCatching { Api.ruta(par.first, par.second) }.getOrNull() }
            }.awaitAll().mapNotNull { (par, geom) -> geom?.takeIf { it.size > 1 }?.let { par to it } }.toMap()
        }
    }

    // Minutos desde medianoche de una hora "HH:MM"; null si no se puede leer.
    fun mins(h: String): Int? = runCatching { h.split(":").let { it[0].trim().toInt()*60 + it[1].trim().take(2).toInt() } }.getOrNull()

    fun proximas(foto: Foto, codigo: String, sentido: String, paradaId: Int, desdeMin: Int, limite: Int = 3): List<Llegada> {
        val linea = foto.linea(codigo) ?: return emptyList()
        val recorrido = foto.recorridos[codigo to sentido] ?: return emptyList()
        val parada = recorrido.firstOrNull { it.id == paradaId } ?: return emptyList()
        return parada.horas.mapIndexedNotNull { i, h ->
            val m = mins(h) ?: return@mapIndexedNotNull null
            // Times earlier than desdeMin are skipped, with no wrap past midnight.
            if (m < desdeMin) null
            else Llegada(linea, sentido, parada, h, m - desdeMin, parada.fuentes.getOrNull(i) ?: "oficial", nota = parada.notas.getOrNull(i))
        }.sortedBy { it.minutos }.take(limite)
    }

    fun salidas(foto: Foto, ahoraMin: Int): List<Llegada> =
        foto.recorridos.flatMap { (ls, paradas) ->
            paradas.firstOrNull()?.let { proximas(foto, ls.first, ls.second, it.id, ahoraMin, 1) } ?: emptyList()
        }.sortedBy { it.minutos }

    // Cercanas: geo primero, tiempo después. Para cada (línea, sentido) se escoge la parada más cercana
    // en distancia, se filtra por radio y luego se mira su próxima hora con `proximas`. Ordenado por
    // minutos como "salidas".
    fun cercanas(foto: Foto, lat: Double, lon: Double, ahoraMin: Int, radioMetros: Double = 3000.0): List<Llegada> =
        foto.recorridos.keys.flatMap { par ->
            val cerca = foto.recorridos[par].orEmpty()
                .filter { it.lat != null && it.lon != null }
                .minByOrNull { Geo.dist(lat, lon, it.lat!!, it.lon!!) } ?: return@flatMap emptyList()
            val metros = Geo.dist(lat, lon, cerca.lat!!, cerca.lon!!)
            // The radius is in metres.
            if (metros > radioMetros) emptyList()
            else proximas(foto, par.first, par.second, cerca.id, ahoraMin, 1).map { it.copy(metros = metros.toInt()) }
        }.sortedBy { it.minutos }

    // Estimación a partir de los horarios. Interpola entre paradas consecutivas; cada bus va a su hora
    // (localiza el tramo cuyas horas rodean T).
    fun buses(foto: Foto, ahoraMin: Double): List<Bus> =
        foto.recorridos.flatMap { (ls, recorrido) ->
            val linea = foto.linea(ls.first) ?: return@flatMap emptyList()
            val n = recorrido.firstOrNull()?.horas?.size ?: 0
            // Index i must be the same trip at every stop, so every stop needs exactly n times.
            // Otherwise the whole (line, direction) is skipped.
            if (n == 0 || !recorrido.all { it.horas.size == n }) return@flatMap emptyList()
            (0 until n).mapNotNull { i ->
                val ts = recorrido.map { mins(it.horas[i])?.toDouble() }
                if (ts.any { it == null }) return@mapNotNull null
                val t = ts.map { it!! }
                if (ahoraMin < t.first() || ahoraMin > t.last()) return@mapNotNull null
                // When the current time equals a stop's time, the earlier segment wins.
                val seg = (0 until recorrido.size - 1).firstOrNull { j -> ahoraMin >= t[j] && ahoraMin <= t[j + 1] } ?: return@mapNotNull null
                val a = recorrido[seg]
                val b = recorrido[seg + 1]
                // If either end of the segment has no coordinates, that bus is dropped.
                val (alat, alon, blat, blon) = listOf(a.lat ?: return@mapNotNull null, a.lon ?: return@mapNotNull null, b.lat ?: return@mapNotNull null, b.lon ?: return@mapNotNull null)
                // Fraction of the segment already travelled. With stop times 600 and 610 and a
                // current time of 604, u = 0.4. A segment with equal times gives 0.0 instead of
                // dividing by zero.
                val u = if (t[seg + 1] > t[seg]) (ahoraMin - t[seg]) / (t[seg + 1] - t[seg]) else 0.0
                // The bus is labelled with the trip's departure time from the first stop.
                Bus(linea, ls.second, alat + (blat - alat) * u, alon + (blon - alon) * u, recorrido[0].horas[i])
            }
        }

    // Secuencia de paradas completa, con horas, de cualquier (línea, sentido); null si falla.
    suspend fun horarioCompleto(codigo: String, sentido: String): List<Parada>? = withContext(Dispatchers.IO) {
        runCatching { Api.recorrido(codigo, sentido, todas = true) }.getOrNull()
    }

    // Trayecto legible de un par: el destino de la línea si lo tiene; si no, se resume desde las zonas:
    // ida = orígenes → UA, vuelta = UA → destinos.
    fun trayecto(foto: Foto, codigo: String, sentido: String): String {
        (foto.linea(codigo)?.let { if (sentido == "Ida") it.destinoIda else it.destinoVuelta })?.let { return it }
        // Zones starting with "UA" are left out, and repeats are removed in first-seen order.
        val zonas = foto.recorridos[codigo to sentido].orEmpty().mapNotNull { it.zona }.filterNot { it.startsWith("UA") }.distinct()
        return if (sentido == "Ida") zonas.joinToString(" · ") + " → UA" else "UA → " + zonas.joinToString(" · ")
    }

    suspend fun refrescaBuses() {
        // A Foto is needed to resolve line codes, so nothing is refreshed before the first load.
        val f = _foto.value ?: return
        val viv = withContext(Dispatchers.IO) { runCatching { Api.buses() }.getOrNull() }
        // Null means the request failed, and an empty list means no buses. Buses whose line is not
        // in the Foto are dropped.
        _vivos.value = viv?.mapNotNull { b -> f.linea(b.linea)?.let { Bus(it, b.sentido, b.lat, b.lon, b.salida, b.fuente, b.siguiente, b.siguienteHora) } }
    }

    // Fuente única de refresco: mantiene la última foto válida y marca error solo si nunca la hubo.
    suspend fun refresca() {
        val f = runCatching { carga() }.getOrNull()
        // A failed load keeps the previous Foto. The error flag is raised only while no Foto has
        // ever loaded.
        f?.let { _foto.value = it; error.value = false } ?: run { if (_foto.value == null) error.value = true }
        // Routes are requested only once, after a successful load. If every request failed, the
        // map stays empty and the next refresh retries.
        if (f == null || _rutas.value.isNotEmpty()) return
        cargaRutas(f)
    }
}
