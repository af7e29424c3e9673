package dev.lordavo.paradar.datos

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/**
 * Cliente HTTP del backend. Concentra el acceso a la API y traduce las
 * respuestas al modelo de la app. Toda red se hace con [HttpURLConnection],
 * y se invoca desde un hilo secundario.
 */
object Api {

    /** Base del backend. */
    const val BASE = "https://api.transit.example"

    /** Base de la capa de teselas servida por el backend. */
    const val TESELAS = "$BASE/teselas/"

    /** Origen que se envía en las peticiones con cuerpo. */
    const val ORIGEN = "https://app.transit.example"

    /** Página de privacidad. */
    const val PRIVACIDAD = "https://ingesta.transit.example/privacidad"

    /** Motivo y próximo servicio si el último recorrido no tenía servicio; null si lo tenía o no se sabe. */
    @Volatile
    var sinServicio: kotlin.Pair<String, String?>? = null

    /** Último diagnóstico de detección devuelto por el recorrido. */
    @Volatile
    var deteccion: JSONObject = JSONObject()

    /** Respuesta mínima: código de estado y cuerpo. */
    class Respuesta(val codigo: Int, val cuerpo: String) {
        // Redirect and other 3xx codes are not ok, so callers throw on them.
        val ok get() = codigo in 200..299
        @Throws(JSONException::class)
        fun json(): JSONObject = JSONObject(cuerpo)
    }

    /** Codifica un texto para ponerlo en la query (p. ej. "Ronda s/n" → "Ronda+s%2Fn"). */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Petición genérica a [BASE]. Si se indica [cuerpo], se envía como JSON junto
     * con la cabecera `origin`; las cabeceras extra se suman a las fijas.
     */
    @Throws(IOException::class)
    fun pide(
        path: String,
        metodo: String = "GET",
        cuerpo: JSONObject? = null,
        cabeceras: Map<String, String> = emptyMap(),
    ): Respuesta {
        val cx = URL(BASE + path).openConnection() as HttpURLConnection
        try {
            cx.requestMethod = metodo
            cx.connectTimeout = 10_000
            cx.readTimeout = 15_000
            cx.setRequestProperty("accept", "application/json")
            cx.setRequestProperty("user-agent", "Paradar-Android/1.4")
            // Extra headers can override accept and user-agent, but content-type and origin are
            // set after them and always win when there is a body.
            cabeceras.forEach { (k, v) -> cx.setRequestProperty(k, v) }
            if (cuerpo != null) {
                cx.doOutput = true
                cx.setRequestProperty("content-type", "application/json")
                cx.setRequestProperty("origin", ORIGEN)
                cx.outputStream.use { it.write(cuerpo.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request, so the body must already be written above.
            val codigo = cx.responseCode
            // Error codes (400 and up) are read from errorStream, which can be null when there is
            // no body; getting inputStream for those would throw.
            val flujo = if (codigo >= 400) cx.errorStream else cx.inputStream
            // A missing stream gives an empty body rather than an exception, so callers see the
            // status code with "".
            val texto = flujo?.bufferedReader()?.use { it.readText() } ?: ""
            return Respuesta(codigo, texto)
        } finally {
            // Runs on success and on any exception, including a timeout from the limits above.
            cx.disconnect()
        }
    }

    /** Recorrido ordenado de la línea/sentido, ya en [Parada]. */
    fun recorrido(linea: String, sentido: String, todas: Boolean = false): List<Parada> {
        val r = pide("/api/lineas/${urlEncode(linea)}/recorrido?sentido=${urlEncode(sentido)}" +
            if (todas) "&todas=1" else "")
        if (!r.ok) throw IOException("recorrido ${r.codigo}")
        val cuerpo = r.json()
        // Sin servicio, el backend devuelve servicio:false con motivo y proximo.
        if (cuerpo.has("servicio")) {
            // A non-boolean "servicio" counts as having service, which clears sinServicio. A reply
            // without it leaves sinServicio as it is; Red clears it before each load.
            sinServicio = if (cuerpo.optBoolean("servicio", true)) null else {
                val p = cuerpo.optString("proximo").ifBlank { null }
                cuerpo.optString("motivo") to p
            }
        }
        // Without "deteccion" the previous diagnosis is kept.
        cuerpo.optJSONObject("deteccion")?.let { deteccion = it }
        // A reply without "paradas" throws JSONException, as do missing parada_id, nombre or horas
        // below.
        val lista = cuerpo.getJSONArray("paradas")
        return (0 until lista.length()).map { i ->
            val p = lista.getJSONObject(i)
            val horas = p.getJSONArray("horas")
            Parada(
                id = p.getInt("parada_id"),
                nombre = p.getString("nombre"),
                zona = p.optString("zona").takeIf { it.isNotBlank() && it != "null" },
                lat = if (p.isNull("lat")) null else p.getDouble("lat"),
                lon = if (p.isNull("lon")) null else p.getDouble("lon"),
                fuente = p.optString("coord_fuente"),
                horas = (0 until horas.length()).map { horas.getString(it) },
                radio = if (p.has("radio_m") && !p.isNull("radio_m")) p.getInt("radio_m") else null,
                fuentes = p.optJSONArray("fuentes")
                    ?.let { f -> (0 until f.length()).map { l -> f.optString(l) } }
                    ?: emptyList(),
                // Se trunca a metros enteros.
                baliza = if (p.has("baliza_m") && !p.isNull("baliza_m"))
                    p.getDouble("baliza_m").toInt() else null,
                // Una nota por posición; null si falta o está en blanco.
                notas = p.optJSONArray("notas")?.let { ns ->
                    (0 until ns.length()).map { l ->
                        if (ns.isNull(l)) null else ns.optString(l).ifBlank { null }
                    }
                } ?: emptyList(),
                // null si no hay aviso o está en blanco.
                aviso = if (!p.has("aviso") || p.isNull("aviso")) null
                    else p.optString("aviso").ifBlank { null },
            )
        }
    }

    /** Ruta de un sentido: lista de pares de coordenadas tal como los da el backend. */
    fun ruta(linea: String, sentido: String): List<DoubleArray> {
        val r = pide("/api/ruta?linea=${urlEncode(linea)}&sentido=${urlEncode(sentido)}")
        if (!r.ok) throw IOException("ruta ${r.codigo}")
        // This endpoint returns a bare JSON array, unlike buses, which wraps it in an object.
        val lista = org.json.JSONArray(r.cuerpo)
        return (0 until lista.length()).map { i ->
            val c = lista.getJSONArray(i)
            // Only the first two numbers of each pair are read; a pair with fewer than two throws
            // JSONException.
            doubleArrayOf(c.getDouble(0), c.getDouble(1))
        }
    }

    /** Todas las líneas y sentidos del catálogo. */
    fun lineas(): List<Linea> {
        val r = pide("/api/lineas")
        if (!r.ok) throw IOException("lineas ${r.codigo}")
        val lista = org.json.JSONArray(r.cuerpo)
        return (0 until lista.length()).map { i ->
            val o = lista.getJSONObject(i)
            val sentidos = o.getJSONArray("sentidos")
            Linea(
                codigo = o.getString("codigo"),
                etiqueta = o.optString("etiqueta").ifBlank { o.getString("codigo") },
                color = o.optString("color").ifBlank { "#555555" },
                destinoIda = o.optString("destino_ida")
                    .takeIf { it.isNotBlank() && it != "null" },
                destinoVuelta = o.optString("destino_vuelta")
                    .takeIf { it.isNotBlank() && it != "null" },
                sentidos = (0 until sentidos.length()).map { sentidos.getString(it) },
            )
        }
    }

    /** Buses vivos ahora. Lanza IOException si la red falla o la respuesta no es correcta. */
    @Throws(IOException::class, JSONException::class)
    fun buses(): List<BusApi> {
        val r = pide("/api/buses")
        if (!r.ok) throw IOException("buses ${r.codigo}")
        val lista = r.json().getJSONArray("buses")
        return (0 until lista.length()).map { i ->
            val b = lista.getJSONObject(i)
            // "siguiente" es opcional; cada campo queda en null si falta o está en blanco.
            val sig = b.optJSONObject("siguiente")
            BusApi(
                linea = b.getString("linea"),
                sentido = b.getString("sentido"),
                salida = b.getString("salida"),
                lat = b.getDouble("lat"),
                lon = b.getDouble("lon"),
                rumbo = b.optDouble("rumbo", 0.0),
                fuente = b.optString("fuente", "prevista"),
                siguiente = sig?.optString("nombre")?.ifBlank { null },
                siguienteHora = sig?.optString("hora")?.ifBlank { null },
            )
        }
    }
}
