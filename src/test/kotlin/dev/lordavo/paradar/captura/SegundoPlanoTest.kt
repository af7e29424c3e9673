/*
 * Tests the trip's background parts under Robolectric: ServicioViaje feeding locations to Motor,
 * the Vigia worker sending the queue, and the boot receiver bringing both back. Before each test,
 * WorkManager is set up with a synchronous executor, Servidor is started and Motor is reset.
 * programado looks up a unique work name after draining Motor's jobs with Proceso.espera.
 */
package dev.lordavo.paradar.captura

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import dev.lordavo.paradar.captura.Proceso.en
import dev.lordavo.paradar.captura.Proceso.fix
import dev.lordavo.paradar.stubs.Servidor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background delivery (job 12) and the trip's service: ServicioViaje, Vigia, Arranque. */
@RunWith(RobolectricTestRunner::class)
class SegundoPlanoTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Nullable so a test can close the server and leave none running; despues closes it only if
     * one is still set.
     */
    private var servidor: Servidor? = null

    @Before fun antes() {
        // SynchronousExecutor runs enqueued work on the thread that enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        servidor = Servidor.arranca(null)
        Proceso.reinicia(); Motor.init(app)
    }

    /**
     * closeWorkDatabase releases the test WorkManager's database that antes set up.
     */
    @After fun despues() { Proceso.espera(); servidor?.close(); WorkManagerTestInitHelper.closeWorkDatabase() }

    /** Scheduled: enqueued, or run already by the test WorkManager (a periodic work runs when enqueued) and due again. */
    private fun programado(nombre: String): Boolean {
        Proceso.espera()
        // Counts as scheduled when any work under the name is not yet in a finished state.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(nombre).get().any { !it.state.isFinished }
    }

    @Test fun servicioLlevaLasLecturasAlMotorYSeParaAlTerminar() {
        // Location permissions are granted before the service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val ruta = Proceso.empieza()
        val servicio = Robolectric.buildService(ServicioViaje::class.java).create()
        // Idling the main looper runs what the service posted while being created.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ServicioViaje.vivo)
        assertTrue(programado("vigia"))
        // Exactly one notification, naming Plaza Mayor, the trip's first stop.
        val aviso = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Siguiente: Plaza Mayor", aviso.extras.getString(Notification.EXTRA_TEXT))

        // The fix goes through the shadow LocationManager to the service, and its 7 m accuracy
        // shows up in estado.precision.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(en(ruta, 30.0), precision = 7f))
        shadowOf(Looper.getMainLooper()).idle()
        Proceso.espera()
        assertEquals(7, Motor.estado.value!!.precision)

        // ended with the point still queued and no network: it goes once there is network
        servidor!!.close(); servidor = null
        runBlocking { Motor.terminar().join() }
        Proceso.espera()
        shadowOf(Looper.getMainLooper()).idle()
        // Ending the trip makes the service stop itself.
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
        assertTrue(programado("vigia-cola"))
        servicio.destroy()
        // After destroy, vivo is false.
        assertFalse(ServicioViaje.vivo)
    }

    @Test fun vigiaReintentaSinRedYEnviaLaColaConElla() {
        val ruta = Proceso.empieza()
        // One precise fix is queued, then the server is closed so that Vigia's send fails.
        Proceso.lee(fix(en(ruta, 30.0)))
        servidor!!.close()
        val vigia = TestListenableWorkerBuilder<Vigia>(app).build()
        // Without a server, Vigia answers retry and the point stays queued.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { vigia.doWork() })
        assertEquals(1, Motor.pendientes())
        servidor = Servidor.arranca(null)
        // With a new server, the same worker sends the queue and succeeds.
        assertEquals(ListenableWorker.Result.success(), runBlocking { vigia.doWork() })
        assertEquals(0, Motor.pendientes())
        assertEquals(1, servidor!!.posiciones().size)
    }

    @Test fun arranqueTrasElReinicioConViajeArrancaServicioYVigia() {
        Proceso.empieza()
        // reinicia clears Motor's memory but leaves the trip's files, as a reboot would.
        Proceso.reinicia()
        // setPackage limits the boot broadcast to this app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Handling the broadcast restored the trip from its files, started ServicioViaje and
        // scheduled vigia.
        assertTrue(Motor.hayViaje)
        assertEquals(ServicioViaje::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(programado("vigia"))
    }
}
