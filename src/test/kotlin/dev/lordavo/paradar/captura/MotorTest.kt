package dev.lordavo.paradar.captura

import android.content.Context
import android.location.LocationManager
import android.util.AtomicFile
import androidx.test.core.app.ApplicationProvider
import dev.lordavo.paradar.captura.Proceso.en
import dev.lordavo.paradar.captura.Proceso.fix
import dev.lordavo.paradar.captura.Proceso.lee
import dev.lordavo.paradar.datos.Geo
import dev.lordavo.paradar.stubs.Servidor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Trip capture (job 10) against the stand-in: detection, queue, upload, resume, expiry, marks. */
@RunWith(RobolectricTestRunner::class)
class MotorTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var servidor: Servidor

    @Before fun antes() {
        servidor = Servidor.arranca(null)
        Proceso.reinicia(); Motor.init(ctx)
    }

    @After fun despues() {
        Proceso.espera()
        servidor.close()
    }

    /**
     * Drives along the route at 10 m/s, one precise fix a second, standing 20 s at the stops
     * whose indexes are in [para]; gives how many fixes were fed.
     */
    private fun recorre(ruta: List<DoubleArray>, hasta: Double, para: Set<Int>, t0: Long = System.currentTimeMillis() - 600_000): Int {
        // Stop positions along the route, in metres; the !! needs every stop of the trip to have a
        // km.
        val kms = Motor.estado.value!!.paradas.map { it.km!! }
        // t is the fix clock in ms, s the distance driven in metres, k the next stop to reach and
        // n the count of fixes fed.
        var t = t0; var s = 0.0; var k = 0; var n = 0
        // s steps by 10 m and the bound is inclusive, so hasta 700 gives fixes at 0, 10, …, 700:
        // 71 moving fixes plus any standing ones.
        while (s <= hasta) {
            val q = en(ruta, s)
            // 10 m of route per 1 s step matches the 10 m/s speed each moving fix reports.
            lee(fix(q, t, v = 10f)); t += 1000; n++
            if (k < kms.size && s >= kms[k]) {
                // Standing fixes repeat the stop's point with the default speed 0: 20 of them, 1 s
                // apart.
                if (k in para) repeat(20) { lee(fix(q, t)); t += 1000; n++ }
                k++
            }
            s += 10
        }
        return n
    }

    @Test fun trazadoSinteticoDaLlegadaSalidaSinPararYLlegaTodoAlServidor() {
        val ruta = Proceso.empieza()
        // 24 Ida: 201 Plaza Mayor, 202, 203, 102, 101 the campus terminal; it stops at 201, 203, 101
        val n = recorre(ruta, Geo.acumulado(ruta).last() + 100, setOf(0, 2, 4))
        runBlocking { Motor.terminar().join() }
        Proceso.espera()
        // Maps each stop id to the set of event types Servidor received for it.
        val ev = servidor.eventos().groupBy({ it.getInt("parada_id") }, { it.getString("tipo") })
            .mapValues { it.value.toSet() }
        val paro = setOf("llegada", "salida")
        assertEquals(mapOf(201 to paro, 202 to setOf("sin_parar"), 203 to paro, 102 to setOf("sin_parar"), 101 to paro), ev)
        // each precise fix on the route reached the stand-in, in batches, and nothing is left
        assertEquals(n, servidor.posiciones().size)
        assertEquals(0, Motor.pendientes())
        // After terminar, estado is cleared and ultimo holds the ended trip.
        assertNull(Motor.estado.value)
        assertNotNull(Motor.ultimo.value)
    }

    @Test fun viajeSobreviveAlReinicioYCaducaALas4h() {
        val ruta = Proceso.empieza()
        // Driving 700 m with a stop only at index 0 leaves the trip with events and queued points
        // to carry over.
        recorre(ruta, 700.0, setOf(0))
        Proceso.espera()
        val antes = Motor.estado.value!!
        // The simulated restart keeps only files, so equal values for i, the events and the
        // pending count can only come from what Motor wrote.
        Proceso.reinicia(); Motor.init(ctx)
        val tras = Motor.estado.value!!
        assertEquals(antes.i, tras.i)
        assertEquals(antes.paradas.map { it.ev }, tras.paradas.map { it.ev })
        assertEquals(antes.pendientes, tras.pendientes)

        // a trip started 4 h ago is ended by its next reading...
        fun empezo(hace: Long) {
            Proceso.reinicia()
            // empezo rewrites viaje.json's inicio through AtomicFile to backdate the trip by hace
            // ms, then runs init on the edited file.
            val f = AtomicFile(File(ctx.filesDir, "viaje.json"))
            val v = JSONObject(f.readFully().toString(Charsets.UTF_8)).put("inicio", System.currentTimeMillis() - hace)
            f.startWrite().let { it.write(v.toString().toByteArray()); f.finishWrite(it) }
            Motor.init(ctx)
        }
        // One second short of CADUCA_MS the trip is still resumed. The 1100 ms sleep then pushes
        // it past the limit, so the next reading ends it.
        empezo(Motor.CADUCA_MS - 1000)
        assertNotNull(Motor.estado.value)
        Thread.sleep(1100)
        lee(fix(en(ruta, 800.0)))
        Proceso.espera()
        assertNull(Motor.estado.value)
        assertNotNull(Motor.ultimo.value)
        // ...and is not resumed past that age: its files go
        Proceso.empieza()
        // At CADUCA_MS plus one minute, init does not resume the trip, and both viaje.json and
        // ruta.json are deleted.
        empezo(Motor.CADUCA_MS + 60_000)
        assertNull(Motor.estado.value)
        assertFalse(File(ctx.filesDir, "viaje.json").exists() || File(ctx.filesDir, "ruta.json").exists())
    }

    @Test fun lecturasDebilesDeRedYFueraDeRuta() {
        val ruta = Proceso.empieza()
        // a weak one far from the route, past its end, moves neither km nor the cursor
        lee(fix(ruta.last().let { doubleArrayOf(it[0] - 0.01, it[1] + 0.01) }, precision = 200f))
        Motor.estado.value!!.let { assertEquals(0, it.i); assertNull(it.km) }
        // no precise fix yet: a weak one moves km, but is not queued
        lee(fix(en(ruta, 300.0), precision = 200f))
        Motor.estado.value!!.let { assertTrue(it.debil); assertEquals(300.0, it.km!!, 20.0); assertEquals(0, it.pendientes) }
        lee(fix(en(ruta, 320.0)))
        Motor.estado.value!!.let { assertFalse(it.debil); assertEquals(1, it.pendientes) }
        // within a minute of a precise fix a weak one is ignored, and within 10 s of a GPS one a network one
        lee(fix(en(ruta, 900.0), precision = 200f))
        lee(fix(en(ruta, 900.0), proveedor = LocationManager.NETWORK_PROVIDER))
        Motor.estado.value!!.let { assertFalse(it.debil); assertEquals(320.0, it.km!!, 20.0); assertEquals(1, it.pendientes) }
        // three precise fixes in a row far from the route put it off the route; one on it clears that
        val lejos = en(ruta, 400.0).let { doubleArrayOf(it[0] + 0.01, it[1]) }
        repeat(2) { lee(fix(lejos)) }
        assertFalse(Motor.estado.value!!.fuera)
        // The third far fix in a row sets fuera.
        lee(fix(lejos))
        assertTrue(Motor.estado.value!!.fuera)
        lee(fix(en(ruta, 410.0)))
        // Across the three far fixes and this one, the queue grows by one, from 1 to 2.
        Motor.estado.value!!.let { assertFalse(it.fuera); assertEquals(2, it.pendientes) }
    }

    @Test fun deshacerUnaMarcaEnviadaLaAnulaYCorregirLaSustituye() {
        Proceso.empieza()
        // With the trip still at its first stop, the manual mark lands on 201.
        runBlocking { Motor.manual("llegada").join() }
        Proceso.espera()
        assertEquals(listOf(201 to "llegada"), servidor.eventos().map { it.getInt("parada_id") to it.getString("tipo") })
        // Undoing a mark that was already sent removes it from Servidor too, and also clears
        // deshacer and the stop's events.
        runBlocking { Motor.deshaz().join() }
        Proceso.espera()
        assertEquals(emptyList<JSONObject>(), servidor.eventos())
        Motor.estado.value!!.let { assertNull(it.deshacer); assertTrue(it.paradas[0].ev.isEmpty()) }

        val t = System.currentTimeMillis()
        // corregir sets both times of stop 201, to two minutes and one minute ago, and replaces
        // the mark just made; the stop becomes fija.
        runBlocking { Motor.manual("llegada").join(); Motor.corregir(201, mapOf("llegada" to t - 120_000, "salida" to t - 60_000)).join() }
        Proceso.espera()
        assertEquals(setOf("llegada" to t - 120_000, "salida" to t - 60_000),
            servidor.eventos().map { it.getString("tipo") to it.getLong("t") }.toSet())
        Motor.estado.value!!.paradas[0].let { assertTrue(it.fija); assertEquals(mapOf("llegada" to t - 120_000, "salida" to t - 60_000), it.ev) }

        // an ended trip's undo does not reach the next trip
        runBlocking { Motor.manual("salida").join(); Motor.terminar().join() }
        Proceso.empieza()
        assertNull(Motor.estado.value!!.deshacer)
        runBlocking { Motor.deshaz().join() }
        assertEquals(0, Motor.estado.value!!.i)
    }
}
