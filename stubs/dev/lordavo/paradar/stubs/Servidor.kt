// Stand-in for the servers that can't be had here: the backend (api.transit.example), the update
// server (descargas.example) and the tile server (teselas.example), for tests and runs on this
// machine. Serves stubs/datos.json, stores what the capture sends and computes live buses from it,
// and the buses that the timetable has on the road.
package dev.lordavo.paradar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.LocalTime
import java.util.UUID
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Servidor private constructor(
    private val http: HttpsServer,
    internal val datos: JSONObject,
    private val actualizaciones: File?,
) : AutoCloseable {
    private val sesiones = HashMap<String, String>() // sesion -> dispositivo_id
    private val posiciones = ArrayList<JSONObject>()
    private val eventos = ArrayList<JSONObject>()

    companion object {
        /** Points younger than this make a live bus and count as phones on the trip. */
        private const val RECIENTE_MS = 5 * 60_000L
        /** Precision (m) past which a point is not a usable reading. */
        private const val PRECISION_MAX = 150.0
        private const val DESCARGAS = "https://descargas.example/"
        private val VIA = listOf("dispositivo_id", "linea", "sentido", "salida")
        private val VIAJE = VIA.drop(1)

        /**
         * Starts on 127.0.0.1:443 with stubs/datos.json and the key the build made
         * (target/stubs/servidor.p12); updates are read from [actualizaciones] (null: none).
         * Waits up to a minute while another run holds the port.
         */
        @JvmStatic
        fun arranca(actualizaciones: File?): Servidor {
            val datos = JSONObject(File("stubs/datos.json").readText())
            val clave = "paradar".toCharArray()
            val llaves = KeyStore.getInstance("PKCS12")
            File("target/stubs/servidor.p12").inputStream().use { llaves.load(it, clave) }
            // TLS of the first provider, as the app's side gets it: under Robolectric that is Conscrypt,
            // and the JDK's own TLS does not start while Conscrypt's EC parameters come first.
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(llaves, clave) }
            val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            var intento = 0
            while (true) {
                try {
                    val http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
                    http.httpsConfigurator = HttpsConfigurator(tls)
                    val s = Servidor(http, datos, actualizaciones)
                    http.createContext("/") { s.atiende(it) }
                    http.start()
                    return s
                } catch (e: BindException) {
                    if (++intento == 120) throw e
                    if (intento == 1) System.err.println("stubs: port 443 busy, waiting")
                    Thread.sleep(500)
                }
            }
        }

        private fun minutos(h: String): Int = h.split(":").let { it[0].trim().toInt() * 60 + it[1].trim().toInt() }
        private fun hora(m: Int) = "%02d:%02d".format(m / 60, m % 60)
        private fun JSONArray.objetos() = (0 until length()).map { getJSONObject(it) }

        /** Departures of a route from its first stop, in minutes after midnight. */
        private fun salidas(ruta: JSONObject): List<Int> = ruta.getJSONObject("salidas").let {
            (minutos(it.getString("desde"))..minutos(it.getString("hasta")) step it.getInt("cada")).toList()
        }

        /** The trip a body names (dispositivo_id, linea, sentido, salida), or null if one is missing. */
        private fun via(b: JSONObject): JSONObject? =
            if (VIA.all { b.opt(it) is String }) JSONObject().also { v -> VIA.forEach { v.put(it, b.getString(it)) } } else null

        private fun mismoViaje(a: JSONObject, b: JSONObject) = VIAJE.all { a.getString(it) == b.getString(it) }

        /** Distance along the route (m) of the point nearest to lat/lon, and the route's heading there (degrees). */
        private fun proyecta(forma: JSONArray, lat: Double, lon: Double): DoubleArray {
            val kx = 111_320 * Math.cos(Math.toRadians(lat))
            val ky = 110_540.0
            var mejor = Double.MAX_VALUE
            var km = 0.0
            var rumbo = 0.0
            var recorrido = 0.0
            for (i in 0 until forma.length() - 1) {
                val a = forma.getJSONArray(i)
                val b = forma.getJSONArray(i + 1)
                val ax = (a.getDouble(1) - lon) * kx
                val ay = (a.getDouble(0) - lat) * ky
                val dx = (b.getDouble(1) - a.getDouble(1)) * kx
                val dy = (b.getDouble(0) - a.getDouble(0)) * ky
                val l2 = dx * dx + dy * dy
                val u = if (l2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / l2).coerceIn(0.0, 1.0)
                val d = Math.hypot(ax + u * dx, ay + u * dy)
                if (d < mejor) {
                    mejor = d
                    km = recorrido + u * Math.sqrt(l2)
                    rumbo = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360
                }
                recorrido += Math.sqrt(l2)
            }
            return doubleArrayOf(km, rumbo)
        }

        /** One plain tile: a solid-colour 256×256 PNG. */
        private val TESELA: ByteArray by lazy {
            val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
            img.setRGB(0, 0, 256, 256, IntArray(256 * 256) { 0xEEEAE0 }, 0, 256)
            ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    override fun close() = http.stop(0)

    /** Positions stored, one object per point (dispositivo_id, linea, sentido, salida, lat, lon, precision, t). */
    @Synchronized fun posiciones(): List<JSONObject> = ArrayList(posiciones)

    /** Events held, with anular and borrar applied. */
    @Synchronized fun eventos(): List<JSONObject> = ArrayList(eventos)

    @Synchronized private fun atiende(ex: HttpExchange) {
        val p = ex.requestURI.path
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            if (ex.requestMethod == "POST" && p.startsWith("/api/")) {
                val dev = sesiones[ex.requestHeaders.getFirst("x-captura")]
                val nueva = p == "/api/captura/sesion"
                if (dev == null && !nueva) return responde(ex, 401, JSONObject().put("error", "sesion"))
                // A body that is not JSON ends in the JSONException catch below: 400.
                val cuerpo = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                val via = via(cuerpo) ?: return responde(ex, 400, JSONObject().put("error", "viaje"))
                if (nueva) return UUID.randomUUID().toString().let {
                    sesiones[it] = via.getString("dispositivo_id")
                    responde(ex, 200, JSONObject().put("sesion", it))
                }
                if (dev != via.getString("dispositivo_id")) return responde(ex, 401, JSONObject().put("error", "sesion"))
                when (p) {
                    "/api/posiciones" -> return responde(ex, 200, guardaPosiciones(via, cuerpo.getJSONArray("puntos")))
                    "/api/captura/evento" -> return responde(ex, 200, guardaEvento(cuerpo))
                    "/api/captura/anular" -> return responde(ex, 200, anula(via, cuerpo))
                    "/api/captura/borrar" -> return responde(ex, 200, borra(dev!!))
                }
            } else if (ex.requestMethod == "GET") {
                val r: Any? = when {
                    p == "/api/lineas" -> lineas()
                    p.startsWith("/api/lineas/") && p.endsWith("/recorrido") ->
                        recorrido(p.removePrefix("/api/lineas/").removeSuffix("/recorrido"), q["sentido"], q["todas"] == "1")
                    p == "/api/ruta" -> ruta(q["linea"], q["sentido"])?.getJSONArray("ruta")
                    p == "/api/buses" -> JSONObject().put("buses", buses())
                    p.matches(Regex("/teselas/\\d+/\\d+/\\d+\\.png")) -> return responde(ex, 200, TESELA, "image/png")
                    p == "/version.json" -> return version(ex)
                    else -> fichero(p.substring(1))?.let { return responde(ex, 200, it.readBytes(), "application/octet-stream") }
                }
                if (r != null) return responde(ex, 200, r)
            }
            responde(ex, 404, JSONObject().put("error", "no existe"))
        } catch (e: JSONException) {
            responde(ex, 400, JSONObject().put("error", e.message))
        } catch (e: RuntimeException) {
            responde(ex, 500, JSONObject().put("error", e.toString()))
        }
    }

    // ---- catalogue, from stubs/datos.json ----

    private fun lineas() = JSONArray(datos.getJSONArray("lineas").objetos().map { l ->
        JSONObject().put("codigo", l.getString("codigo")).put("etiqueta", l.getString("etiqueta"))
            .put("color", l.getString("color")).put("destino_ida", l.opt("destino_ida")).put("destino_vuelta", l.opt("destino_vuelta"))
            .put("sentidos", JSONArray(listOf("Ida", "Vuelta").filter { l.getJSONObject("recorridos").has(it) }))
    })

    private fun linea(codigo: String?) = datos.getJSONArray("lineas").objetos().firstOrNull { it.getString("codigo") == codigo }

    /** The route of a line and direction in the data, or null. */
    private fun ruta(codigo: String?, sentido: String?): JSONObject? =
        sentido?.let { linea(codigo)?.getJSONObject("recorridos")?.optJSONObject(it) }

    private fun parada(id: Int) = datos.getJSONObject("paradas").getJSONObject(id.toString())

    private fun recorrido(codigo: String, sentido: String?, todas: Boolean): JSONObject? {
        val l = linea(codigo) ?: return null
        val ruta = ruta(codigo, sentido) ?: return null
        val r = JSONObject()
        val servicio = l.optBoolean("servicio", true)
        // Only a line without service says so; the others leave the app's notice as it is.
        if (!servicio) r.put("servicio", false).put("motivo", l.getString("motivo")).put("proximo", l.opt("proximo"))
        val salidas = if (servicio || todas) salidas(ruta) else emptyList()
        val notas = ruta.optJSONObject("notas")
        val ps = ruta.getJSONArray("paradas")
        val paradas = JSONArray((0 until ps.length()).map { i ->
            val (id, min) = ps.getJSONArray(i).let { it.getInt(0) to it.getInt(1) }
            val d = parada(id)
            val horas = salidas.map { hora(it + min) }
            val notasParada = notas?.optJSONObject(id.toString())
            JSONObject().put("parada_id", id).put("horas", JSONArray(horas))
                .put("fuentes", JSONArray(horas.map { "oficial" }))
                .put("notas", JSONArray(horas.map { notasParada?.opt(it) ?: JSONObject.NULL }))
                .also { o -> listOf("nombre", "zona", "lat", "lon", "coord_fuente", "radio_m", "baliza_m", "aviso").forEach { o.put(it, d.opt(it) ?: JSONObject.NULL) } }
        })
        return r.put("paradas", paradas).put("deteccion", datos.getJSONObject("deteccion"))
    }

    // ---- capture ----

    private fun guardaPosiciones(via: JSONObject, puntos: JSONArray): JSONObject {
        var guardados = 0
        var invalidos = 0
        for (i in 0 until puntos.length()) {
            val pt = puntos.optJSONObject(i)
            val lat = pt?.optDouble("lat") ?: Double.NaN
            val lon = pt?.optDouble("lon") ?: Double.NaN
            val prec = pt?.optDouble("precision") ?: Double.NaN
            // NaN (missing or not a number) fails every comparison.
            if (pt == null || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && prec >= 0 && prec <= PRECISION_MAX && pt.opt("t") is Number)) {
                invalidos++
                continue
            }
            posiciones.add(JSONObject(via.toString()).put("lat", lat).put("lon", lon).put("precision", pt.getInt("precision"))
                .put("t", pt.getLong("t")).apply { if (pt.has("v")) put("v", pt.get("v")) })
            guardados++
        }
        val desde = System.currentTimeMillis() - RECIENTE_MS
        val moviles = posiciones.filter { mismoViaje(it, via) && it.getLong("t") >= desde }.map { it.getString("dispositivo_id") }.distinct().size
        return JSONObject().put("guardados", guardados).put("invalidos", invalidos).put("moviles_en_viaje", moviles)
    }

    private fun guardaEvento(ev: JSONObject): JSONObject {
        ev.getInt("parada_id")
        if (ev.getString("tipo") !in listOf("llegada", "salida", "sin_parar")) throw JSONException("tipo " + ev.getString("tipo"))
        eventos.add(JSONObject(ev.toString()))
        return JSONObject().put("guardados", 1)
    }

    /** Removes that device's events of the trip at the stop named, of the type named if any. */
    private fun anula(via: JSONObject, cuerpo: JSONObject): JSONObject {
        val parada = cuerpo.getInt("parada_id")
        val tipo = if (cuerpo.has("tipo")) cuerpo.getString("tipo") else null
        val antes = eventos.size
        eventos.removeAll { it.getString("dispositivo_id") == via.getString("dispositivo_id") && mismoViaje(it, via) && it.getInt("parada_id") == parada && (tipo == null || tipo == it.getString("tipo")) }
        return JSONObject().put("anulados", antes - eventos.size)
    }

    private fun borra(dev: String): JSONObject {
        val antes = posiciones.size + eventos.size
        posiciones.removeAll { it.getString("dispositivo_id") == dev }
        eventos.removeAll { it.getString("dispositivo_id") == dev }
        return JSONObject().put("borrados", antes - posiciones.size - eventos.size)
    }

    // ---- buses: the latest recent point of each trip, placed on its route, then the timetable's ----

    private fun buses(): JSONArray {
        val desde = System.currentTimeMillis() - RECIENTE_MS
        val ultimos = posiciones.filter { it.getLong("t") >= desde }
            .groupBy { VIAJE.map { k -> it.getString(k) } }.values.map { v -> v.maxBy { it.getLong("t") } }
        return JSONArray(ultimos.mapNotNull { o ->
            val ruta = ruta(o.getString("linea"), o.getString("sentido")) ?: return@mapNotNull null
            val forma = ruta.getJSONArray("ruta")
            val (km, rumbo) = proyecta(forma, o.getDouble("lat"), o.getDouble("lon")).let { it[0] to it[1] }
            val bus = JSONObject(o.toString()).apply { listOf("dispositivo_id", "precision", "t", "v").forEach { remove(it) } }
                .put("rumbo", Math.round(rumbo)).put("fuente", "directo")
            // The next stop is the first one further along the route; its time is this trip's.
            val salida = runCatching { minutos(o.getString("salida")) }.getOrNull()?.takeIf { it in salidas(ruta) }
            val ps = ruta.getJSONArray("paradas")
            (0 until ps.length()).map { ps.getJSONArray(it) }
                .firstOrNull { parada(it.getInt(0)).let { d -> proyecta(forma, d.getDouble("lat"), d.getDouble("lon"))[0] > km } }
                ?.let { s ->
                    bus.put("siguiente", JSONObject().put("nombre", parada(s.getInt(0)).getString("nombre"))
                        .apply { if (salida != null) put("hora", hora(salida + s.getInt(1))) })
                }
            bus
        }.let { it + previstos(it) })
    }

    /**
     * Each departure of a line with service that the timetable has on the road now (local time, as the
     * app reads it) and that has no live bus of its own, placed between the two stops whose times
     * enclose now, in proportion to the time.
     */
    private fun previstos(vivos: List<JSONObject>): List<JSONObject> {
        val ahora = LocalTime.now().toSecondOfDay() / 60.0
        return datos.getJSONArray("lineas").objetos().filter { it.optBoolean("servicio", true) }.flatMap { l ->
            val codigo = l.getString("codigo")
            listOf("Ida", "Vuelta").flatMap { sentido ->
                val ruta = ruta(codigo, sentido) ?: return@flatMap emptyList()
                val ps = ruta.getJSONArray("paradas").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
                salidas(ruta).filter { s ->
                    vivos.none { it.getString("linea") == codigo && it.getString("sentido") == sentido &&
                        runCatching { minutos(it.getString("salida")) }.getOrNull() == s }
                }.mapNotNull { s ->
                    val t = ps.map { s + it.getInt(1) }
                    // When now equals a stop's time, the earlier segment wins, as in the app's estimate.
                    val j = (0 until ps.size - 1).firstOrNull { ahora >= t[it] && ahora <= t[it + 1] } ?: return@mapNotNull null
                    val a = parada(ps[j].getInt(0))
                    val b = parada(ps[j + 1].getInt(0))
                    val u = if (t[j + 1] > t[j]) (ahora - t[j]) / (t[j + 1] - t[j]) else 0.0
                    val lat = a.getDouble("lat") + (b.getDouble("lat") - a.getDouble("lat")) * u
                    val lon = a.getDouble("lon") + (b.getDouble("lon") - a.getDouble("lon")) * u
                    JSONObject().put("linea", codigo).put("sentido", sentido).put("salida", hora(s)).put("lat", lat).put("lon", lon)
                        .put("rumbo", Math.round(proyecta(ruta.getJSONArray("ruta"), lat, lon)[1])).put("fuente", "prevista")
                        .put("siguiente", JSONObject().put("nombre", b.getString("nombre")).put("hora", hora(t[j + 1])))
                }
            }
        }
    }

    // ---- updates, from the folder the run gives ----

    private fun fichero(nombre: String): File? =
        if (actualizaciones == null || nombre.isEmpty() || '/' in nombre || nombre.startsWith(".")) null
        else File(actualizaciones, nombre).takeIf { it.isFile }

    /** version.json as the folder holds it; without sha256, that of the file its url names is added. */
    private fun version(ex: HttpExchange) {
        val f = fichero("version.json") ?: return responde(ex, 404, JSONObject().put("error", "no existe"))
        var bytes = f.readBytes()
        // A version.json that is not JSON is served as it is.
        runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }.getOrNull()?.let { v ->
            val apk = v.optString("url").takeIf { it.startsWith(DESCARGAS) }?.let { fichero(it.removePrefix(DESCARGAS)) }
            if (!v.has("sha256") && apk != null) {
                val hex = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
                bytes = v.put("sha256", hex).toString().toByteArray()
            }
        }
        responde(ex, 200, bytes, "application/json")
    }

    private fun responde(ex: HttpExchange, codigo: Int, json: Any) = responde(ex, codigo, json.toString().toByteArray(), "application/json")

    private fun responde(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String) {
        ex.responseHeaders.set("content-type", tipo)
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }
}
