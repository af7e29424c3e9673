package dev.lordavo.paradar.datos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Actualización de la app desde descargas.example: comprueba la versión publicada, baja el APK,
 * verifica su SHA-256 y lo pasa al instalador del sistema. El cuerpo está en [comprueba1].
 */
object Actualizador {

    /** Lo que la app muestra de la actualización; null si no hay nada que ofrecer. */
    sealed class Estado {
        data class Descargando(val nombre: String) : Estado()
        data class Lista(val nombre: String, val notas: String?) : Estado()
    }

    internal val _estado = MutableStateFlow<Estado?>(null)
    val estado: StateFlow<Estado?> = _estado.asStateFlow()

    /** Hay una comprobación en curso; comprueba1 lo pone a false al acabar. */
    @Volatile internal var enMarcha = false

    /** Último APK verificado y su versión, para reintentar la instalación. */
    @Volatile private var ultimo: Pair<File, String>? = null
    private var escuchando = false
    private val ambito = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val INSTALADO = "dev.lordavo.paradar.INSTALADO"

    /** Se llama en cada reanudación: como mucho una comprobación a la vez y una al día. */
    fun comprueba(ctx: Context) {
        val prefs = ctx.getSharedPreferences("paradar", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        if (enMarcha || ahora - prefs.getLong("ultima", 0L) < 24 * 3600 * 1000L) return
        enMarcha = true
        ambito.launch { comprueba1(prefs, ahora, ctx.applicationContext) }
    }

    /** Reintento que ofrece la app: vuelve a pasar al instalador el último APK listo. */
    fun reintenta(ctx: Context) {
        ultimo?.let { (apk, vn) -> reintenta1(ctx, apk, vn) }
    }

    private fun abre(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000; readTimeout = 30_000
    }.inputStream

    fun lee(url: String): String = abre(url).bufferedReader().use { it.readText() }

    fun baja(url: String, f: File) {
        abre(url).use { i -> f.outputStream().use { i.copyTo(it) } }
    }

    /** SHA-256 del fichero en hexadecimal minúsculo. */
    fun hash(f: File): String = MessageDigest.getInstance("SHA-256")
        .digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    fun miVersion(ctx: Context): Long =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    /** Borra las descargas guardadas. */
    fun limpia(ctx: Context) {
        File(ctx.cacheDir, "upd").deleteRecursively()
    }

    /** Pasa el APK ya verificado al instalador del sistema, que pide confirmación al usuario. */
    fun instala(ctx: Context, apk: File, versionName: String) {
        ultimo = apk to versionName
        val app = ctx.applicationContext
        synchronized(this) {
            if (!escuchando) ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION)
                        IntentCompat.getParcelableExtra(i, Intent.EXTRA_INTENT, Intent::class.java)
                            ?.let { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }, IntentFilter(INSTALADO), ContextCompat.RECEIVER_NOT_EXPORTED)
            escuchando = true
        }
        val pi = app.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("paradar-$versionName.apk", 0, apk.length()).use { o ->
                apk.inputStream().use { it.copyTo(o) }
                s.fsync(o)
            }
            val fin = PendingIntent.getBroadcast(app, id, Intent(INSTALADO).setPackage(app.packageName),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            s.commit(fin.intentSender)
        }
    }
}
