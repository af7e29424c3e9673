/*
 * Converts a GPS reading to JSON and back; v is written only when non-null and read back as null
 * when absent.
 */
package dev.lordavo.paradar.captura

import org.json.JSONException
import org.json.JSONObject

/** Una lectura del GPS. */
data class Punto(val lat: Double, val lon: Double, val precision: Int, val v: Double?, val t: Long) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("lat", lat).put("lon", lon).put("precision", precision).put("t", t)
        .apply { if (v != null) put("v", v) }

    companion object {
        /**
         * A missing precision reads as 0 through optInt, while a missing lat, lon or t throws
         * JSONException.
         */
        @Throws(JSONException::class)
        fun de(obj: JSONObject): Punto = Punto(
            obj.getDouble("lat"), obj.getDouble("lon"), obj.optInt("precision"),
            if (obj.has("v")) obj.getDouble("v") else null, obj.getLong("t"),
        )
    }
}
