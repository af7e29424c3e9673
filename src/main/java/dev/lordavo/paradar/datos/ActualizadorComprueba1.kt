/*
 * Fetches a version manifest, records the check time and rejects offers that are not newer, have
 * an unexpected URL prefix or lack a 64-character hash. Otherwise, unless a trip is active, it
 * reuses or downloads the APK into cache, verifies its SHA-256, publishes Lista and calls instala.
 * Progress is exposed through Actualizador._estado, and enMarcha is cleared on every exit.
 */
package dev.lordavo.paradar.datos

import android.content.Context
import android.content.SharedPreferences
import dev.lordavo.paradar.captura.Motor
import org.json.JSONObject
import java.io.File

internal suspend fun comprueba1(
    prefs: SharedPreferences,
    ahora: Long,
    ctx: Context,
) {
    try {
        val j = JSONObject(Actualizador.lee("https://descargas.example/version.json"))
        // The time is saved before validation, so rejected manifests still count as a check.
        prefs.edit().putLong("ultima", ahora).apply()
        val nc = j.optLong("versionCode", 0L)
        val nn = j.optString("versionName", "?")
        val url = j.optString("url")
        val hash = j.optString("sha256").lowercase()
        // A missing sha256 gives "", of length 0, so such a manifest is rejected here.
        if (nc <= Actualizador.miVersion(ctx) || !url.startsWith("https://descargas.example/") || hash.length != 64) {
            Actualizador.limpia(ctx); return
        }
        // Con un viaje en curso no se descarga ni se ofrece instalar nada.
        if (Motor.hayViaje) return
        val apk = File(ctx.cacheDir, "upd/paradar-$nc.apk")
        // A cached file whose hash matches skips the download.
        val listo = apk.exists() && Actualizador.hash(apk) == hash
        if (!listo) {
            Actualizador._estado.value = Actualizador.Estado.Descargando(nn)
            apk.parentFile?.mkdirs(); apk.delete()
            Actualizador.baja(url, apk)
            // On a mismatch, the bad file is removed and the state is reset.
            if (Actualizador.hash(apk) != hash) { apk.delete(); Actualizador._estado.value = null; return }
        }
        Actualizador._estado.value = Actualizador.Estado.Lista(nn, j.optString("notas").ifBlank { null })
        Actualizador.instala(ctx, apk, nn)
    } catch (_: Exception) {
        // The state is reset only while it is Descargando; a Lista state survives.
        if (Actualizador._estado.value is Actualizador.Estado.Descargando) Actualizador._estado.value = null
    } finally {
        Actualizador.enMarcha = false
    }
}
