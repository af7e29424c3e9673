package dev.lordavo.paradar.captura

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.util.AtomicFile
import dev.lordavo.paradar.datos.Api
import dev.lordavo.paradar.datos.Geo
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * Singleton con el estado de la captura. Persiste en ficheros con escrituras
 * atómicas (AtomicFile); si el proceso muere a mitad de viaje, el siguiente
 * arranque lo reanuda.
 */
object Motor {
    const val BUFFER_M = 400.0
    /**
     * Four hours is 14,400,000 ms. Past this age from inicio, a trip is not resumed at start-up,
     * and the next reading ends it.
     */
    const val CADUCA_MS = 4L * 3600 * 1000

    private lateinit var dir: File
    /**
     * One thread runs every job of the motor, so its plain fields and the sesiones map are only
     * touched from that thread and need no locks. This does not hold for pendientes and hayViaje,
     * which read state from whatever thread calls them.
     */
    private val hilo = Executors.newSingleThreadExecutor { r ->
        Thread(r, "paradar-motor")
    }.asCoroutineDispatcher()
    /**
     * With a SupervisorJob, a launch that throws does not cancel the scope or the other jobs
     * already running in it.
     */
    val ambito = CoroutineScope(SupervisorJob() + hilo)

    private var viajeActual: Viaje? = null
    val hayViaje get() = viajeActual != null
    private var deshacer: Deshacer? = null
    private var ruta: List<DoubleArray> = emptyList()
    private var acc: DoubleArray = DoubleArray(0)
    private val cola = Cola()
    private val sesiones = HashMap<String, String>()
    private val envio = Mutex()

    /** Momento de la última lectura precisa y de la última lectura GPS. */
    @Volatile private var tBueno = 0L
    @Volatile private var tGps = 0L

    /** Estado observable por la UI. */
    private val _estado = MutableStateFlow<Estado?>(null)
    val estado: StateFlow<Estado?> = _estado.asStateFlow()
    /** Último viaje terminado. */
    private val _ultimo = MutableStateFlow<JSONObject?>(null)
    val ultimo: StateFlow<JSONObject?> = _ultimo.asStateFlow()

    @Volatile var listo = false; private set

    // ---- arranque: recupera viaje a medias y cola ----
    fun init(ctx: Context) {
        if (listo) return
        dir = ctx.applicationContext.filesDir
        ignoraErrores { cola.carga(lee("cola.json")) }
        ignoraErrores {
            lee("ultimo.json")?.let {
                val u = JSONObject(it)
                // The last trip is kept for 4.5 h after fin, half an hour longer than a trip can
                // last.
                if (System.currentTimeMillis() - u.getLong("fin") < 4.5 * 3600 * 1000)
                    _ultimo.value = u
            }
        }
        ignoraErrores {
            val v = lee("viaje.json")?.let { JSONObject(it) }
            val ruta = lee("ruta.json")?.let { JSONArray(it) }
            // A trip is resumed only if both files read back and it started less than CADUCA_MS
            // ago. Otherwise both files are deleted, so a route is never left without its trip.
            if (v != null && ruta != null && System.currentTimeMillis() - v.getLong("inicio") < CADUCA_MS) {
                this.ruta = (0 until ruta.length()).map {
                    ruta.getJSONArray(it).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) }
                }
                // acc must always be rebuilt from the same ruta, because Geo.proyecta receives
                // both together.
                acc = Geo.acumulado(this.ruta)
                viajeActual = Viaje.desde(v)
            } else {
                borra("viaje.json", "ruta.json")
            }
        }
        listo = true
        publica()
    }

    /** Empieza un viaje con la ruta y las paradas de la línea. */
    suspend fun empezar(linea: Linea, sentido: String, salida: String,
                        paradas: List<Parada>, ruta: List<DoubleArray>) = withContext(hilo) {
        this@Motor.ruta = ruta
        acc = Geo.acumulado(ruta)
        val via = Viaje(
            linea.codigo, linea.etiqueta, linea.color,
            linea.destino(sentido), sentido, salida,
            UUID.randomUUID().toString().replace("-", ""),
            System.currentTimeMillis(),
            ArrayList(paradas.map {
                Pv(it.id, it.nombre, it.zona, it.lat, it.lon, it.fuente, it.radio, it.baliza)
            })
        )
        // Copying through a string means a later change to Api.deteccion does not alter the
        // parameters of a trip that has already started.
        via.det = JSONObject(Api.deteccion.toString())
        viajeActual = via
        // la ruta se guarda en local para poder reanudar el viaje
        val a = JSONArray()
        // Points are stored as two-element arrays with index 0 then 1, the same order init reads
        // them back in.
        ruta.forEach { a.put(JSONArray(listOf(it[0], it[1]))) }
        escribe("ruta.json", a.toString())
        guarda()
        publica()
    }

    /** Una lectura cruda de posición. */
    fun posicion(loc: Location) = ambito.launch {
        val via = viajeActual ?: return@launch
        // caducidad de seguridad
        if (System.currentTimeMillis() - via.inicio > CADUCA_MS) { terminar(); return@launch }
        // la red solo cuenta si el GPS lleva mudo 10 s
        val red = loc.provider == LocationManager.NETWORK_PROVIDER
        // A GPS fix less than 10 s old makes network fixes be ignored. Only GPS fixes refresh
        // tGps.
        if (red && System.currentTimeMillis() - tGps < 10_000) return@launch
        if (!red) tGps = System.currentTimeMillis()

        val p = Punto(loc.latitude, loc.longitude, loc.accuracy.roundToInt(),
                      if (loc.hasSpeed()) loc.speed.toDouble() else null,
                      loc.time.takeIf { it > 0 } ?: System.currentTimeMillis())
        via.prec = p.precision
        via.ultimaLectura = System.currentTimeMillis()
        val (dist, km) = Geo.proyecta(ruta, acc, p.lat, p.lon)

        // precisión peor que la cota: solo se usa si no hay lectura buena desde hace un minuto
        if (p.precision > 150) {
            // A weak reading is dropped if a precise one arrived within the last 60 s. Otherwise
            // it can only move km and the cursor: it never runs detection, is never queued, and
            // does not touch nf.
            if (System.currentTimeMillis() - tBueno < 60_000) return@launch
            via.debil = true
            // vale para el km y el cursor si cae cerca de la ruta
            if (dist <= p.precision + BUFFER_M) { via.km = km; via.fuera = false; avanza(via, p, km) }
            guarda(); publica()
            return@launch
        }
        via.debil = false
        tBueno = System.currentTimeMillis()

        // fuera de ruta tras tres lecturas seguidas lejos de ella
        if (dist > BUFFER_M) {
            // Three far readings in a row mark fuera. Any close precise reading resets the count.
            via.nf++
            if (via.nf >= 3) via.fuera = true
            via.ultimo = null
            guarda(); publica()
            return@launch
        }
        via.nf = 0
        via.fuera = false
        via.ultimo = p
        via.km = km
        // Only precise readings inside the corridor are queued for sending, and every point is
        // paired with the trip's via object.
        cola.p.add(via.via() to p); guardaCola()
        via.pts.addLast(p)
        while (via.pts.size > 60) via.pts.removeFirst() // se guardan los últimos 60 puntos

        detecta(via, p, km)
        avanza(via, p, km)
        guarda(); publica()
    }

    /** Detecta paradas del autobús junto a las siguientes paradas de la ventana. */
    private fun detecta(via: Viaje, p: Punto, km: Double) {
        if (p.precision > n(via, "precision_max_m", 80.0)) return
        val ventana = via.ps.subList(via.i,
            (via.i + n(via, "siguientes", 3.0).toInt()).coerceAtMost(via.ps.size))
        val cand = ventana.filter { it.lat != null && it.lon != null }
        if (cand.isEmpty()) return
        val best = cand.minBy { Geo.dist(it.lat!!, it.lon!!, p.lat, p.lon) }
        val db = Geo.dist(best.lat!!, best.lon!!, p.lat, p.lon)
        via.dCand = db.roundToInt(); via.cand = best.nombre
        // quieto (las lecturas sin velocidad también valen)
        val qd = (n(via, "quieto_s", 12.0) * 1000).toLong()
        val qm = n(via, "quieto_m", 15.0)
        val qv = n(via, "quieto_v", 1.0)
        // p is already in pts. With the defaults, being still means at least 3 points in the last
        // 15 s, spanning at least 12 s, all within 15 m of their mean, and each with no speed or a
        // speed under 1.
        val ventanaP = via.pts.filter { it.t > p.t - 15_000 }
        val media = if (ventanaP.isEmpty()) p else Punto(
            ventanaP.sumOf { it.lat } / ventanaP.size, ventanaP.sumOf { it.lon } / ventanaP.size, 0, null, 0)
        val quieto = ventanaP.size >= 3
            && p.t - ventanaP.first().t >= qd
            && ventanaP.all { Geo.dist(it.lat, it.lon, media.lat, media.lon) < qm &&
                              (it.v == null || it.v < qv) }

        val baliza = baliza(via, best)
        val par = via.parado
        // una parada con radio propio que ya quedó atrás en la ruta no abre parado
        val yaPaso = best.radio != null && ruta.size >= 2 &&
            km > kmPar(via, best) + n(via, "delante_m", 15.0)
        if (par == null && quieto && db < baliza && !yaPaso) {
            // entrada
            via.parado = Parado(best.id, ventanaP.first().t, media.lat, media.lon, 0, ventanaP.first().t)
        } else if (par != null) {
            val dp = Geo.dist(par.lat, par.lon, p.lat, p.lon)
            when {
                // Between sigue_m and cierre_m (20–35 m) a reading neither renews the stop nor
                // counts against it. Only a reading under 20 m resets fuera, so two readings over
                // 35 m close the stop even if they are not consecutive.
                dp < n(via, "sigue_m", 20.0) -> { par.t = p.t; par.fuera = 0 }
                dp > n(via, "cierre_m", 35.0) -> {
                    par.fuera++
                    if (par.fuera >= n(via, "cierre_n", 2.0).toInt()) {
                        cierra(via, par); via.parado = null
                    }
                }
            }
        }
        // distancia mínima a cada parada de la ventana; al alejarse de ella se confirma
        for (s in cand) {
            val d = Geo.dist(s.lat!!, s.lon!!, p.lat, p.lon)
            via.minD[s.id] = minOf(via.minD[s.id] ?: 1e9, d)
            // A stop is confirmed once the vehicle is past it on the route and farther than its
            // baliza plus 30 m, provided it came within sin_parar_m of the stop or already has a mejor.
            if (km > kmPar(via, s) && d > baliza(via, s) + n(via, "confirma_extra_m", 30.0) &&
                (via.minD[s.id]!! < n(via, "sin_parar_m", 120.0) || via.mejor.containsKey(s.id)))
                confirma(via, s)
        }
    }

    /** Baliza por parada: la declarada o su radio si los hay, si no la de su tipo. */
    private fun baliza(via: Viaje, st: Pv): Double =
        (st.baliza ?: st.radio)?.toDouble() ?: when (st.f) {
            "campo" -> n(via, "baliza_campo", 40.0)
            "osm", "gtfs" -> n(via, "baliza_gtfs", 90.0)
            "aprox" -> n(via, "baliza_aprox", 200.0)
            else -> n(via, "baliza_calle", 100.0)
        }

    /** km de la línea a la que cae una parada (se calcula una vez y se reutiliza). */
    private fun kmPar(via: Viaje, s: Pv): Double =
        via.kmp.getOrPut(s.id) { Geo.proyecta(ruta, acc, s.lat!!, s.lon!!).second }

    /** Parámetro de detección del viaje, o el valor por defecto si falta. */
    private fun n(via: Viaje, clave: String, def: Double): Double =
        via.det.optDouble(clave, def).takeIf { !it.isNaN() } ?: def

    /** Avanza el cursor por las paradas ya pasadas según el km en la ruta. */
    private fun avanza(via: Viaje, p: Punto, km: Double) {
        if (p.precision > 1500 || ruta.size < 2) return
        var i = via.i
        while (i < via.ps.size) {
            val st = via.ps[i]
            // Example: a gtfs stop with precision 12 gives tol = 90 + 0 + min(30, 12) = 102.
            // Negative precision adds 0.
            val tol = (baliza(via, st) + n(via, "pasada_extra_m", 0.0)) +
                // la precisión suma con tope y nunca negativa
                n(via, "pasada_prec_max_m", 30.0).coerceAtMost(p.precision.coerceAtLeast(0).toDouble())
            // A stop without coordinates stops the cursor there.
            if (st.lat == null || st.lon == null || km < kmPar(via, st) + tol) break
            // no se pasa de la parada en la que se está parado
            val par = via.parado
            if (par != null && par.id == st.id) break
            if (st.pasada == null) st.pasada = p.t
            confirma(via, st)
            i++
        }
        if (i > via.i) {
            via.i = i
            // Vibrates once for each advance, however many stops were passed.
            Avisos.vibra()
        }
    }

    /** Al cerrar un parado, guarda la mejor detención de esa parada. */
    private fun cierra(via: Viaje, par: Parado) {
        val st = via.ps.firstOrNull { it.id == par.id } ?: return
        if (st.lat == null || st.lon == null) return
        val d = Geo.dist(st.lat, st.lon, par.lat, par.lon)
        val nuevo = Detencion(par.ini, par.t, par.lat, par.lon, d)
        val mejor = via.mejor[st.id]
        // Lower wins. A stop at 20 m lasting 40 s scores 20 − 30 = −10, which beats 10 m for 5 s
        // (10 − 3.75 = 6.25). The bonus is capped at 60 × 0.75 = 45.
        if (mejor == null || puntua(via, d, par.ini, par.t) < puntua(via, mejor.d, mejor.ini, mejor.fin))
            via.mejor[st.id] = nuevo
    }

    /** Menor es mejor: la distancia, menos un bono por duración con tope. */
    private fun puntua(via: Viaje, d: Double, ini: Long, fin: Long): Double {
        val s = (fin - ini) / 1000.0
        return d - minOf(s, n(via, "puntua_max_s", 60.0)) * n(via, "puntua_mps", 0.75)
    }

    /** Marca manual en la parada del cursor; se puede deshacer. */
    fun manual(tipo: String) = ambito.launch {
        val via = viajeActual ?: return@launch
        // A cursor past the end picks the last stop. With no stops, getOrNull(-1) gives null.
        val st = via.ps.getOrNull(via.i.coerceAtMost(via.ps.size - 1)) ?: return@launch
        if (st.ev.containsKey(tipo)) return@launch
        // Only the latest manual mark can be undone.
        deshacer = Deshacer(st.id, tipo, via.i, System.currentTimeMillis())
        marca(via, st, tipo, System.currentTimeMillis(), false)
        guarda(); publica()
    }

    /** Borra eventos pendientes (sin enviar) de esa parada y tipo; true si quitó alguno. */
    private fun quitaPendientes(via: Viaje, st: Pv, tipo: String?): Boolean {
        val n = cola.e.size
        // Only plain events (no op) of this device and stop are removed. Queued anular requests
        // stay.
        cola.e.removeAll { it.optString("op").isEmpty() && it.getString("dispositivo_id") == via.dev
            && it.getInt("parada_id") == st.id && (tipo == null || it.getString("tipo") == tipo) }
        guardaCola()
        return cola.e.size < n
    }

    /** Emite llegada y salida de la mejor detención, o sin_parar si pasó cerca sin detenerse. */
    private fun confirma(via: Viaje, st: Pv) {
        // Once a stop is fija after a manual correction, automatic confirmation never touches it
        // again.
        if (st.fija) return
        if (via.parado?.id == st.id) return // un parado en curso no se confirma
        if (st.ev.containsKey("sin_parar")) return
        val mejor = via.mejor[st.id]
        when {
            mejor != null -> {
                if (!st.ev.containsKey("llegada"))
                    marca(via, st, "llegada", mejor.ini, true, mejor.lat, mejor.lon)
                if (!st.ev.containsKey("salida"))
                    marca(via, st, "salida", mejor.fin, true, mejor.lat, mejor.lon)
            }
            (via.minD[st.id] ?: 1e9) < n(via, "sin_parar_m", 120.0) &&
            !st.ev.containsKey("llegada") && !st.ev.containsKey("salida") ->
                marca(via, st, "sin_parar", System.currentTimeMillis(), true)
            // recorrido lejano y nunca estuviste parado: no hay mejor, no hay evento
        }
    }

    private fun marca(via: Viaje, st: Pv, tipo: String, t: Long, auto: Boolean,
                      lat: Double? = null, lon: Double? = null, corrige: Boolean = false) {
        if (st.ev.containsKey(tipo)) return
        st.ev[tipo] = t
        if (!auto) st.manual.add(tipo)
        // el cursor nunca retrocede; salvo en la llegada, pasa a la parada siguiente
        via.i = maxOf(via.i, (via.ps.indexOf(st) + if (tipo == "llegada") 0 else 1))
        // coordenadas dadas; si no hay, las del último punto bueno
        val u = via.ultimo
        val o = via.via().put("parada_id", st.id).put("tipo", tipo).put("t", t).put("auto", auto)
        if (corrige) o.put("corrige", true)
        if (lat != null && lon != null) o.put("lat", lat).put("lon", lon)
        else if (u != null) o.put("lat", u.lat).put("lon", u.lon)
        cola.e.add(o); guardaCola()
        Avisos.vibra()
        // Sending runs as its own job. envia waits on its mutex, so overlapping calls queue up
        // instead of running together.
        ambito.launch { envia() }
    }

    private fun encola(o: JSONObject) {
        cola.e.add(o)
        guardaCola()
    }

    /** Deshacer de pantalla: borra eventos locales. Los ya enviados se corrigen con anular. */
    fun deshaz() = ambito.launch {
        val via = viajeActual ?: return@launch
        val d = deshacer ?: return@launch
        deshacer = null
        val st = via.ps.firstOrNull { it.id == d.parada } ?: return@launch
        st.ev.remove(d.tipo); st.manual.remove(d.tipo)
        // Unlike marca, undo can move the cursor backwards to where it was before the mark.
        via.i = d.prevI
        // When nothing pending was removed, the event is taken as already sent, so an anular
        // request is queued for it.
        if (!quitaPendientes(via, st, d.tipo)) {
            // ya se envió: se pide anularlo
            encola(via.via().put("op", "anular").put("parada_id", st.id).put("tipo", d.tipo))
        }
        guarda(); publica()
        ambito.launch { envia() }
    }

    /** Termina el viaje: cierra lo abierto, guarda el último viaje y envía. */
    fun terminar() = ambito.launch {
        val via = viajeActual ?: return@launch
        // cierre natural: si estaba parado, ese es su sitio
        via.parado?.let { cierra(via, it); via.parado = null }
        // At the end, only stops with a recorded stop get confirmed. A plain sin_parar needs the
        // vehicle to move away.
        for (s in via.ps) if (s.id in via.mejor) confirma(via, s)
        val u = JSONObject().put("via", via.via()).put("fin", System.currentTimeMillis())
        // The last trip is written before the trip files are deleted.
        escribe("ultimo.json", u.toString()); _ultimo.value = u
        viajeActual = null
        deshacer = null
        borra("viaje.json", "ruta.json")
        publica()
        envia()
    }

    /** Sustituye los eventos de una parada por los corregidos a mano. */
    fun corregir(paradaId: Int, ev: Map<String, Long>) = ambito.launch {
        val via = viajeActual ?: return@launch
        val s = via.ps.firstOrNull { it.id == paradaId } ?: return@launch
        val idx = via.ps.indexOf(s)
        // la corrección borra también las marcas no enviadas y las reemplaza
        deshacer?.let { if (it.parada == paradaId) deshacer = null }
        quitaPendientes(via, s, null)
        // anular lo ya entregado de esta parada
        encola(via.via().put("op", "anular").put("parada_id", s.id))
        // Events are cleared first so that marca, which skips existing types, accepts the
        // corrected ones.
        s.ev.clear(); s.manual.clear(); s.fija = true
        for (tipo in listOf("llegada", "salida", "sin_parar")) {
            ev[tipo]?.let { marca(via, s, tipo, it, auto = false, corrige = true) }
        }
        // sin correcciones y sin pasada: el cursor vuelve a esta parada
        if (ev.isEmpty() && s.pasada == null && idx < via.i) via.i = idx
        guarda(); publica()
        ambito.launch { envia() }
    }

    /** Publica el estado para la UI. */
    private fun publica() {
        val via = viajeActual
        // calcula de antemano el km de cada parada
        if (via != null && ruta.size >= 2) via.ps.forEach { s ->
            if (s.lat != null && s.lon != null) kmPar(via, s)
        }
        val e = via?.let {
            Estado.de(it, cola.p.size + cola.e.size, acc.lastOrNull() ?: 0.0, deshacer)
        }
        _estado.value = e
    }

    fun pendientes(): Int = cola.p.size + cola.e.size

    /** Borra cola y último viaje locales; false si hay un viaje en curso. */
    suspend fun olvidaLocal(): Boolean = withContext(hilo) {
        if (viajeActual != null) return@withContext false
        cola.p.clear(); cola.e.clear(); sesiones.clear()
        _ultimo.value = null
        borra("cola.json", "ultimo.json")
        publica()
        true
    }

    /**
     * Borra en el servidor el último viaje. Antes quita de la cola los pendientes
     * de ese dispositivo.
     */
    suspend fun borrarUltimo(): Boolean = withContext(hilo) {
        val u = _ultimo.value ?: return@withContext false
        val via = u.getJSONObject("via")
        val devId = via.getString("dispositivo_id")
        // Queue entries of this device are dropped and saved even if the server delete then fails.
        cola.quitaDispositivo(devId)
        guardaCola()
        val r = runCatching { post("/api/captura/borrar", via) }.getOrNull()
        if (r?.ok == true) { // se limpia solo si el servidor lo borró
            _ultimo.value = null
            borra("ultimo.json")
            return@withContext true
        }
        false
    }

    // ---- envío: cola FIFO por dispositivo, lotes <=120, serializado ----
    suspend fun envia(): Boolean = envio.withLock { withContext(hilo) {
        try {
            // false when a failed answer leaves something queued, so that Vigia retries.
            var entregado = true
            while (cola.p.isNotEmpty()) {
                val devId = cola.p.first().first.getString("dispositivo_id")
                // Points for the device at the head of the queue go first, at most 120 per batch.
                // Points of other devices wait for later rounds.
                val lote = cola.p.filter { it.first.getString("dispositivo_id") == devId }.take(120)
                // Adding puntos to a copy leaves the queued via object unchanged.
                val body = JSONObject(lote.first().first.toString())
                    .put("puntos", JSONArray(lote.map { it.second.json() }))
                val r = post("/api/posiciones", body)
                if (r.ok) {
                    val resp = r.json()
                    cola.quita(lote); guardaCola()
                    // solo cuenta para el viaje activo si es del mismo dispositivo
                    val via = viajeActual; if (via != null && via.dev == devId) {
                        via.env += resp.optInt("guardados")
                        via.inv += resp.optInt("invalidos")
                        via.mov = resp.optInt("moviles_en_viaje", 1)
                    }
                } else if (r.codigo == 400 || r.codigo == 403) {
                    cola.quita(lote); guardaCola() // no reintentar a ciegas
                } else { entregado = false; break }
                // Waits 2.1 s between batches.
                if (cola.p.isNotEmpty()) delay(2100)
            }
            while (cola.e.isNotEmpty()) {
                val ev = cola.e.first()
                val r = post(if (ev.optString("op") == "anular") "/api/captura/anular"
                             else "/api/captura/evento", ev)
                when {
                    // Every other code, including other 4xx, removes the event for good.
                    r.codigo >= 500 || r.codigo == 429 -> { entregado = false; break } // se reintenta más tarde
                    else -> { cola.e.removeAt(0); guardaCola() } // 200 o 400 definitivo
                }
            }
            viajeActual?.let { it.ultimoEnvio = System.currentTimeMillis() }
            return@withContext entregado
        } catch (e: Exception) {
            return@withContext false
        } finally {
            publica()
        }
    } }

    /** POST autenticado; si la sesión murió, reintento único con sesión nueva. */
    private fun post(url: String, body: JSONObject): Api.Respuesta {
        val via = JSONObject()
        // body.get throws if any of the four keys is missing.
        listOf("dispositivo_id", "linea", "sentido", "salida").forEach { via.put(it, body.get(it)) }
        fun enviar() = Api.pide(url, "POST", body, mapOf("x-captura" to sesion(via)))
        val r = enviar()
        // Only one retry is made. A second 401 is returned as is.
        if (r.codigo == 401) { sesiones.remove(via.getString("dispositivo_id")); return enviar() }
        return r
    }

    private fun sesion(via: JSONObject): String {
        val devId = via.getString("dispositivo_id")
        sesiones[devId]?.let { return it }
        val r = Api.pide("/api/captura/sesion", "POST", via)
        // error throws, and envia turns that into false.
        return if (r.ok) r.json().getString("sesion").also { sesiones[devId] = it }
        else error("sesion " + r.codigo)
    }

    /** Ejecuta el bloque ignorando sus excepciones. */
    private inline fun ignoraErrores(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
        }
    }

    // ---- persistencia atómica ----
    private fun lee(n: String): String? {
        val f = File(dir, n)
        if (!f.exists()) return null
        // A file that cannot be read is treated like a missing one.
        return runCatching { AtomicFile(f).readFully().toString(Charsets.UTF_8) }.getOrNull()
    }
    private fun escribe(n: String, txt: String) {
        val af = AtomicFile(File(dir, n))
        val os = af.startWrite()
        try {
            os.write(txt.toByteArray(Charsets.UTF_8))
            af.finishWrite(os)
        } catch (e: Exception) { af.failWrite(os) }
    }
    /**
     * AtomicFile.delete also removes its backup file.
     */
    private fun borra(vararg n: String) { n.forEach { AtomicFile(File(dir, it)).delete() } }
    private fun guarda() { viajeActual?.let { escribe("viaje.json", it.json().toString()) } }
    private fun guardaCola() { escribe("cola.json", cola.json().toString()) }
}
