/*
 * Drives MainActivity under Robolectric, with an empty Compose rule, against Servidor. The tests
 * cover the consent gate, the permission requests made one by one, a shared trip with marks, undo
 * and a correction, a route that fails to load, and an update offer whose install is retried. abre
 * starts the server, can store consent and grant every permission plus the battery exemption, then
 * launches the activity. Texts are found by waiting for them and clicking the last match, and
 * results on the server side are read back through servidor.eventos.
 */
package dev.lordavo.paradar.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.lordavo.paradar.MainActivity
import dev.lordavo.paradar.captura.Motor
import dev.lordavo.paradar.captura.ServicioViaje
import dev.lordavo.paradar.datos.Actualizador
import dev.lordavo.paradar.stubs.Servidor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 9, 11 and 13 from MainActivity against the stand-in: the share flow, the trip panel, the update offer. */
@RunWith(RobolectricTestRunner::class)
class CompartirTest {
    @get:Rule val regla = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var servidor: Servidor
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("paradar", Context.MODE_PRIVATE)
    /**
     * Shadow of the PowerManager, used to turn the battery optimisation exemption on.
     */
    private val energia get() = shadowOf(app.getSystemService(PowerManager::class.java))

    @After fun cierra() {
        // Motor and Actualizador are process-wide objects: no trip or offer may pass on to the next test.
        runBlocking { Motor.terminar().join() }
        Actualizador._estado.value = null
        // Wrapped in runCatching because a test may already have closed the server, or abre may
        // never have set it.
        runCatching { servidor.close() }
    }

    private fun abre(actualizaciones: File? = null, consiente: Boolean = true, permisos: Boolean = true): ActivityScenario<MainActivity> {
        // actualizaciones is the folder offered as the update source; with null, no update is
        // served.
        servidor = Servidor.arranca(actualizaciones)
        if (consiente) Consentimiento.guarda(prefs, true)
        if (permisos) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            energia.setIgnoringBatteryOptimizations(app.packageName, true)
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun hay(texto: String) = regla.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 20 s; waitUntil throws if the text never shows.
     */
    private fun espera(texto: String) = regla.waitUntil(20_000) { hay(texto) }

    // The home page stays composed under the stacked screens, so the last match is the top one.
    private fun pulsa(texto: String) {
        espera(texto)
        // performScrollTo fails on nodes outside a scrollable container, so its failure is ignored
        // and the click goes ahead.
        regla.onAllNodesWithText(texto).onLast().apply { runCatching { performScrollTo() } }.performClick()
        regla.waitForIdle()
    }

    /**
     * The button's text contains line breaks and must be matched with them.
     */
    private fun compartir() = pulsa("Compartir\nubicación\ndel bus")

    private fun elige(linea: String, sentido: String, salida: String) {
        // The home page shows the same line chips: the share screen's come with its "Línea" title.
        espera("Línea")
        pulsa(linea); pulsa(sentido); pulsa(salida)
    }

    /**
     * Everything the server has recorded, filtered by tipo so arrivals and departures are told
     * apart.
     */
    private fun eventos(tipo: String) = servidor.eventos().filter { it.getString("tipo") == tipo }

    @Test fun sinConsentimientoNadaArrancaYAceptarloSeGuarda() {
        abre(consiente = false)
        // Without consent, the share button shows only the consent text: no line picker, no Motor
        // trip and no started service.
        compartir()
        espera("Acepto y quiero compartir")
        regla.onAllNodesWithText("Línea").assertCountEquals(0)
        assertNull(Motor.estado.value)
        assertNull(shadowOf(app).nextStartedService)

        pulsa("Acepto y quiero compartir")
        assertTrue(Consentimiento.vigente(prefs))
        espera("Línea")
    }

    @Test fun losPermisosSePidenUnoTrasOtro() {
        val esc = abre(permisos = false)
        compartir()
        pulsa("Permitir: Ubicación y avisos")
        esc.onActivity { a ->
            val pedido = shadowOf(a).lastRequestedPermission
            assertTrue(pedido.requestedPermissions.toList().containsAll(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)))
            shadowOf(app).grantPermissions(*pedido.requestedPermissions)
            // The grants are set on the shadow first; then the result callback is called by hand
            // with all zeros, which is PERMISSION_GRANTED.
            a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, IntArray(pedido.requestedPermissions.size))
        }
        // Background location comes next, by sending the user to the app's details settings rather
        // than a dialog.
        pulsa("Permitir: Ubicación en segundo plano")
        esc.onActivity { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        // Back from the system's settings: MainActivity reads the permissions again on resume.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        esc.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // The battery exemption comes last, through the system's request screen; once it is
        // granted and the activity resumes, the line picker appears.
        pulsa("Permitir: Sin ahorro de batería")
        esc.onActivity { assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(it).nextStartedActivity.action) }
        energia.setIgnoringBatteryOptimizations(app.packageName, true)
        esc.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        espera("Línea")
    }

    @Test fun eligeLineaYSalidaEmpiezaYElPanelLlegaAlServidor() {
        abre()
        compartir()
        elige("24", "Hacia Villaverde", "00:10")
        pulsa("Empezar a compartir")
        espera("Siguiente parada")
        // The trip's salida is the chosen departure, and the panel shows its first stop.
        assertEquals("00:10", Motor.estado.value!!.salida)
        assertTrue(hay("Universidad · Aulario"))
        // Starting a trip starts ServicioViaje.
        assertEquals(ServicioViaje::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // A manual mark reaches the stand-in; once there, undoing it asks for its annulment.
        pulsa("Llega")
        // auto false marks the arrival as pressed by hand for stop 101, not detected.
        regla.waitUntil(20_000) { eventos("llegada").any { it.getInt("parada_id") == 101 && !it.getBoolean("auto") } }
        pulsa("Deshacer")
        // Undoing removes the arrival on the server, so no llegada events remain.
        regla.waitUntil(20_000) { eventos("llegada").isEmpty() }

        // A correction replaces the stop's times: one minute later.
        pulsa("Sale")
        regla.waitUntil(20_000) { eventos("salida").isNotEmpty() }
        // The original departure time, kept to check the correction against.
        val t = eventos("salida").single().getLong("t")
        // Tapping the stop opens its correction; +1 moves the time by one minute, so the saved
        // event must carry t + 60 000 ms and corrige true.
        pulsa("Universidad · Aulario")
        pulsa("+1")
        pulsa("Guardar corrección")
        regla.waitUntil(20_000) { eventos("salida").singleOrNull()?.optBoolean("corrige") == true }
        assertEquals(t + 60_000, eventos("salida").single().getLong("t"))

        pulsa("Terminar viaje")
        espera("Se deja de compartir la posición. Lo que quede en cola se enviará igualmente.")
        pulsa("Terminar")
        espera("Compartir\nubicación\ndel bus")
        // After ending, Motor's current trip is null while ultimo keeps the trip's data; its
        // device id must match the departure's, and nothing may be left pending.
        assertNull(Motor.estado.value)
        val viaje = Motor.ultimo.value!!.getJSONObject("via")
        assertEquals(viaje.getString("dispositivo_id"), eventos("salida").single().getString("dispositivo_id"))
        assertEquals(0, Motor.pendientes())
    }

    @Test fun sinTrazadoAvisaYNoHayViaje() {
        abre()
        compartir()
        elige("36", "Hacia Universidad", "00:05")
        // The stand-in's routes all have their points: without the server, the route can't be had.
        servidor.close()
        // With the server down, starting must show the error and a retry button, with no trip and
        // no service.
        pulsa("Empezar a compartir")
        espera("No he podido cargar el trazado de la línea. Revisa la conexión.")
        assertTrue(hay("Otra vez"))
        assertNull(Motor.estado.value)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun unaVersionNuevaSeOfreceYSuInstalacionSeReintenta() {
        val dir = tmp.newFolder()
        // A 256-byte APK is published with versionCode 99 alongside version.json, so launching the
        // app offers it.
        File(dir, "paradar-99.apk").writeBytes(ByteArray(256) { it.toByte() })
        File(dir, "version.json").writeText(
            """{"versionCode": 99, "versionName": "9.9", "url": "https://descargas.example/paradar-99.apk", "notas": "Horarios de junio"}""")
        abre(dir)
        espera("Versión 9.9 lista para instalar")
        assertTrue(hay("Horarios de junio"))
        val instalador = app.packageManager.packageInstaller
        // Sessions opened before the button is pressed; Reintentar must open exactly one more.
        val sesiones = instalador.allSessions.size
        pulsa("Reintentar")
        assertEquals(sesiones + 1, instalador.allSessions.size)
    }
}
