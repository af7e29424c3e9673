/*
 * Runs Actualizador's daily check from start to end. Each test writes version.json and an APK into
 * a temporary folder that Servidor serves, then clears the last-check preference and calls
 * comprueba. It polls enMarcha until the background check ends, then inspects estado, the cached
 * download under upd and the package installer's sessions. Proceso, Motor and estado are reset
 * before each test because they belong to the whole process, and Proceso.espera is called before
 * the server is closed.
 */
package dev.lordavo.paradar.datos

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.lordavo.paradar.captura.Motor
import dev.lordavo.paradar.captura.Proceso
import dev.lordavo.paradar.stubs.Servidor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Self-update (job 13) against the stand-in's update server, fed from a folder. */
@RunWith(RobolectricTestRunner::class)
class ActualizadorTest {
    @get:Rule val carpeta = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var servidor: Servidor
    /**
     * The APK body that the server hands out, and that the cached download must match byte for
     * byte.
     */
    private val apk = "APK de la 1.5".toByteArray()

    @Before fun antes() {
        servidor = Servidor.arranca(carpeta.root)
        Proceso.reinicia(); Motor.init(ctx)
        Actualizador._estado.value = null
    }

    @After fun despues() { Proceso.espera(); servidor.close() }

    /** The update folder offers [versionCode]; a [sha256] given overrides the one of the file. */
    private fun publica(versionCode: Int, sha256: String? = null) {
        // The file name carries the versionCode, so publica(15) writes paradar-15.apk, the name
        // that descarga looks for.
        File(carpeta.root, "paradar-$versionCode.apk").writeBytes(apk)
        val v = JSONObject().put("versionCode", versionCode).put("versionName", "1.5").put("notas", "Mejoras")
            .put("url", "https://descargas.example/paradar-$versionCode.apk")
        if (sha256 != null) v.put("sha256", sha256)
        File(carpeta.root, "version.json").writeText(v.toString())
    }

    /** A resume of MainActivity, a day after the last check; waits for the check to end. */
    private fun comprueba() {
        // Removing ultima lets the check run as if none had happened today; without it a second
        // comprueba in one test would do nothing.
        ctx.getSharedPreferences("paradar", Context.MODE_PRIVATE).edit().remove("ultima").commit()
        Actualizador.comprueba(ctx)
        // comprueba returns at once, so this loop polls enMarcha every 20 ms until the background
        // work is done.
        while (Actualizador.enMarcha) Thread.sleep(20)
    }

    /**
     * Where a version 15 download lands, inside the app cache's upd folder.
     */
    private val descarga get() = File(ctx.cacheDir, "upd/paradar-15.apk")

    @Test fun versionNuevaSeBajaQuedaListaYVaAlInstalador() {
        publica(15)
        comprueba()
        assertEquals(Actualizador.Estado.Lista("1.5", "Mejoras"), Actualizador.estado.value)
        assertTrue(descarga.readBytes().contentEquals(apk))
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
        // the same day, another resume does not look again
        Actualizador._estado.value = null
        // ultima is not cleared here, so enMarcha staying false and estado staying null show that
        // the check was skipped.
        Actualizador.comprueba(ctx)
        assertFalse(Actualizador.enMarcha)
        assertNull(Actualizador.estado.value)
    }

    @Test fun hashMaloVersionNoNuevaOViajeEnCursoNoOfrecenNada() {
        // The sha256 given here replaces the file's own, and the download is checked against it:
        // nothing may be offered and no file may stay.
        publica(15, "0".repeat(64))
        comprueba()
        assertNull(Actualizador.estado.value)
        assertFalse(descarga.exists())

        // A leftover download is planted and then the installed version is published, so the check
        // must delete the whole upd folder.
        File(ctx.cacheDir, "upd").mkdirs(); descarga.writeBytes(apk)
        publica(Actualizador.miVersion(ctx).toInt())
        comprueba()
        assertFalse(File(ctx.cacheDir, "upd").exists())

        // While Proceso has started, even a newer version must cause no download and no installer
        // session.
        Proceso.empieza()
        publica(15)
        comprueba()
        assertNull(Actualizador.estado.value)
        assertFalse(descarga.exists())
        assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
