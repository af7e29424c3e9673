/*
 * Runs Api and Red over HTTP against a Servidor started with no update folder, whose data come
 * from stubs/datos.json. One test reads the lines, routes with per-trip times, notes and warnings,
 * the line without service and the route shapes. Another edits the server's live data to see
 * Red.refresca drop sinServicio and then restores it. The last posts a captured position under a
 * session token and reads it back as a live bus. A fresh server is started before each test and
 * closed after it.
 */
package dev.lordavo.paradar.datos

import dev.lordavo.paradar.stubs.Servidor
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's Api against the stand-in of stubs/ (stubs/datos.json). */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private lateinit var servidor: Servidor

    @Before fun arranca() { servidor = Servidor.arranca(null) }
    @After fun cierra() = servidor.close()

    @Test fun lineasRecorridosYRutas() {
        val lineas = Api.lineas()
        // Lines keep the server's order; they are not sorted by code.
        assertEquals(listOf("24", "36", "12"), lineas.map { it.codigo })
        assertEquals("Villaverde", lineas[0].destino("Vuelta"))
        val ida = Api.recorrido("24", "Ida")
        assertEquals(listOf(201, 202, 203, 102, 101), ida.map { it.id })
        // one trip per index at every stop: the 07:40 from Plaza Mayor reaches the campus at 07:55
        val viaje = ida[0].horas.indexOf("07:40")
        assertEquals("07:55", ida.last().horas[viaje])
        // notas runs parallel to horas, so the same index gives the note of that trip.
        assertEquals("Refuerzo en días lectivos", ida[0].notas[viaje])
        assertEquals(60, ida.last().radio)
        assertEquals("Parada trasladada 50 m por obras", Api.recorrido("36", "Vuelta").single { it.id == 303 }.aviso)
        // the line without service: no times today, its whole timetable with todas
        assertTrue(Api.recorrido("12", "Ida").all { it.horas.isEmpty() })
        assertEquals("Sin servicio en periodo no lectivo" to "lunes 07:00", Api.sinServicio)
        // todas = true asks for the whole timetable, so the last stop has times even though today
        // it has none.
        assertEquals("07:17", Api.recorrido("12", "Ida", todas = true).last().horas[0])
        // An unknown line makes recorrido throw IOException, whose message names the endpoint and
        // the HTTP status.
        assertEquals("recorrido 404", assertThrows(IOException::class.java) { Api.recorrido("99", "Ida") }.message)
        val ruta = Api.ruta("24", "Ida")
        // ruta returns the shape as lat/lon pairs, eight of them for the 24 Ida.
        assertEquals(8, ruta.size)
        assertArrayEquals(doubleArrayOf(38.4023, -0.5315), ruta[0], 1e-9)
    }

    @Test fun elAvisoDeSinServicioSeVaCuandoLaLineaVuelveATenerlo() = runBlocking {
        // Red.refresca suspends, hence runBlocking; it rebuilds Red.foto from the server's
        // replies.
        Red.refresca()
        assertEquals("Sin servicio en periodo no lectivo" to "lunes 07:00", Red.foto.value!!.sinServicio)
        // line 12 back in service: its route replies no longer carry servicio
        val doce = servidor.datos.getJSONArray("lineas").getJSONObject(2).put("servicio", true)
        Red.refresca()
        assertNull(Red.foto.value!!.sinServicio)
        // the network as the other tests find it
        doce.put("servicio", false)
        // This refresh puts sinServicio back into Red.foto, so later tests in the same process see
        // the usual state.
        Red.refresca()
    }

    @Test fun busEnDirectoDesdeLoCapturado() {
        val via = JSONObject().put("dispositivo_id", "movil-1").put("linea", "24").put("sentido", "Ida").put("salida", "08:00")
        // A session is asked for first with the trip data; its token goes in the x-captura header
        // of the positions post.
        val sesion = Api.pide("/api/captura/sesion", "POST", via).json().getString("sesion")
        val ahora = System.currentTimeMillis()
        // halfway from Avenida del Olivo to Los Almendros
        val puntos = JSONArray().put(JSONObject().put("lat", 38.39575).put("lon", -0.52375).put("precision", 12).put("t", ahora))
        // The body is a copy of via with puntos added, so via itself stays without puntos.
        Api.pide("/api/posiciones", "POST", JSONObject(via.toString()).put("puntos", puntos), mapOf("x-captura" to sesion))
        // single fails unless exactly one bus reports fuente directo.
        val bus = Api.buses().single { it.fuente == "directo" }
        assertEquals(listOf("24", "Ida", "08:00", "directo", "Los Almendros", "08:07"),
            listOf(bus.linea, bus.sentido, bus.salida, bus.fuente, bus.siguiente, bus.siguienteHora))
        assertEquals(38.39575, bus.lat, 1e-9)
        assertTrue(bus.rumbo in 90.0..180.0) // heading south-east, to the campus
    }
}
