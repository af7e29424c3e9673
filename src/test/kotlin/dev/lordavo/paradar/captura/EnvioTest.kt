package dev.lordavo.paradar.captura

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.lordavo.paradar.captura.Proceso.fix
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Motor's upload rules on answers the stand-in never gives (an expired session, 500, 400): a
 * backend of a few lines on the stand-in's address and certificate answers what each case needs.
 */
@RunWith(RobolectricTestRunner::class)
class EnvioTest {
    /** What /api/posiciones answers, in turn; the x-captura session each request carried. */
    private val codigos = ArrayDeque<Int>()
    /**
     * usadas lists the x-captura header of each /api/posiciones request, in arrival order.
     */
    private val usadas = mutableListOf<String>()
    /**
     * Counter behind the session ids: the first session is s1 and a renewal gives s2.
     */
    private var sesiones = 0
    private lateinit var api: HttpsServer

    @Before fun antes() {
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/stubs/servidor.p12").inputStream().use { load(it, "paradar".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "paradar".toCharArray()) }
        api = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        api.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        // Inside this handler, this is still the test instance, so it locks the same monitor as
        // envia while it touches codigos, usadas and sesiones.
        api.createContext("/") { ex ->
            val (codigo, cuerpo) = synchronized(this) {
                when (ex.requestURI.path) {
                    "/api/captura/sesion" -> 200 to """{"sesion":"s${++sesiones}"}"""
                    "/api/posiciones" -> {
                        usadas += ex.requestHeaders.getFirst("x-captura")
                        // Each request consumes one scripted code. Only a 200 carries a body
                        // reporting one saved point; any other code answers an empty object.
                        codigos.removeFirst().let { it to if (it == 200) """{"guardados":1,"invalidos":0}""" else "{}" }
                    }
                    else -> 200 to "{}"
                }
            }
            val b = cuerpo.toByteArray()
            ex.sendResponseHeaders(codigo, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        api.start()
        // reinicia clears Motor's memory before init, so init starts from this test's files alone.
        Proceso.reinicia(); Motor.init(ApplicationProvider.getApplicationContext())
        val ruta = listOf(doubleArrayOf(38.40, -0.53), doubleArrayOf(38.39, -0.52))
        runBlocking {
            // The trip has one stop and a two-point route, and the fix read in envia lies between
            // the route's two points.
            Motor.empezar(Linea("24", "24", "#C62828", "Universidad", "Villaverde", listOf("Ida")), "Ida", "08:00",
                listOf(Parada(201, "Plaza Mayor", null, 38.39, -0.52, "gtfs", emptyList())), ruta)
        }
    }

    /**
     * espera lets Motor's launched jobs finish before the server stops under them.
     */
    @After fun despues() { Proceso.espera(); api.stop(0) }

    private fun envia(vararg respuestas: Int): Boolean {
        Proceso.lee(fix(doubleArrayOf(38.399, -0.529)))
        // Codes are queued after the fix is read and before envia runs, under the handler's lock,
        // so this round's requests find them.
        synchronized(this) { codigos.addAll(respuestas.toList()) }
        return runBlocking { Motor.envia() }
    }

    @Test fun sesionCaducadaSeRenuevaUnaVez500ConservaLaCola400LaDescarta() {
        // 401: one new session and the same batch again
        envia(401, 200)
        // The 401 on s1 makes Motor ask for one new session, s2, and post the same batch again,
        // which is then accepted.
        assertEquals(listOf("s1", "s2"), usadas)
        assertEquals(0, Motor.pendientes())
        assertEquals(1, Motor.estado.value!!.enviados)
        // 500: the point stays queued for the next round, and the send reports failure for Vigia to retry
        assertFalse(envia(500))
        assertEquals(1, Motor.pendientes())
        // 400: retrying would not help, the batch is dropped
        envia(400)
        assertEquals(0, Motor.pendientes())
        // The 500 and the 400 both went out on s2, so only the 401 made Motor ask for a new
        // session.
        assertEquals(listOf("s1", "s2", "s2", "s2"), usadas)
    }
}
