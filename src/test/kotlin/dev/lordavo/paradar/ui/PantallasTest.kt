/*
 * Tests the main screens from MainActivity against Servidor. It covers the home list of next
 * departures, search without accents, line detail with its direction toggle and the line without
 * service, stop detail with next arrivals, a favourite that survives a restart, and erasing data
 * from the privacy screen. Expected texts are computed with the same Red functions the screens
 * use, applied to the loaded foto. Nodes are scoped with en to the screen that holds a given child
 * text.
 */
package dev.lordavo.paradar.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import dev.lordavo.paradar.MainActivity
import dev.lordavo.paradar.datos.Favoritos
import dev.lordavo.paradar.datos.Red
import dev.lordavo.paradar.stubs.Servidor
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las pantallas (trabajos 2–6 y 8) desde MainActivity, contra el servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest {
    // El servidor arranca dentro del entorno de Robolectric (su TLS es el de la app) y antes que la Activity,
    // y cada prueba empieza como una app recién abierta.
    @get:Rule(order = 0) val servidor = object : ExternalResource() {
        lateinit var s: Servidor
        override fun before() { s = Servidor.arranca(null); olvidaFavoritos() }
        override fun after() = s.close()
    }

    /**
     * order = 1 places this rule inside the server rule, so the activity starts after the server
     * and is torn down before the server closes.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Como al cerrar la app: Favoritos olvida lo que tenía en memoria y volverá a leer las Preferencias. */
    private fun olvidaFavoritos() {
        // Both private static fields are reached by reflection: prefs is nulled and the _todos
        // flow is emptied.
        Favoritos::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (Favoritos::class.java.getDeclaredField("_todos").apply { isAccessible = true }.get(null)
            as MutableStateFlow<List<Favoritos.Fav>>).value = emptyList()
    }

    private fun foto(): Red.Foto {
        // Waits until Red has loaded a foto, then for Compose to settle so the screens reflect it.
        rule.waitUntil(20_000) { Red.foto.value != null }
        rule.waitForIdle()
        return Red.foto.value!!
    }

    /** Nodos de la pantalla que tiene un hijo con [texto]. */
    private fun en(texto: String) = hasAnyAncestor(hasAnyChild(hasText(texto)))

    /** Lo que Minutos escribe para una llegada. */
    private fun minutos(ll: Red.Llegada) = when {
        // Under one minute reads ahora, up to 89 minutes reads "N min", and from 90 on the clock
        // time; 15 gives "15 min", 95 gives hora.
        ll.minutos < 1 -> "ahora"
        ll.minutos < 90 -> "${ll.minutos} min"
        else -> ll.hora
    }

    private fun hay(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    private fun pestana(nombre: String) =
        rule.onNode(hasText(nombre) and hasContentDescription(nombre) and hasClickAction()).performClick()

    /** Abre en Buscar la parada [nombre], buscada con [consulta]. */
    private fun abreParada(consulta: String, nombre: String) {
        pestana("Buscar")
        // en("Paradas") scopes the field and the row to the part of Buscar under that title.
        rule.onNode(hasSetTextAction() and en("Paradas")).performTextInput(consulta)
        rule.onNode(hasText(nombre) and hasClickAction() and en("Paradas")).performClick()
    }

    @Test
    fun inicioListaLasProximasSalidasDelHorario() {
        val foto = foto()
        rule.onNodeWithText("Próximas salidas").assertExists()
        // Se recalcula en cada intento por si cambia el minuto entre medias.
        rule.waitUntil(5_000) {
            // The home shows at most four departures, one per line label and direction, each the
            // first in Red.salidas order.
            val esperadas = Red.salidas(foto, ahoraMin()).distinctBy { it.linea.etiqueta to it.sentido }.take(4)
            // Sin salidas, el aviso de sin servicio (si lo hay) ocupa el lugar de "No quedan buses hoy."
            if (esperadas.isEmpty()) hay(hasText(foto.sinServicio?.first ?: "No quedan buses hoy."))
            else esperadas.all {
                // Each row must carry the route summary, the stop name and the minutes text, and
                // be clickable.
                hay(hasText(Red.trayecto(foto, it.linea.codigo, it.sentido)) and hasText(it.parada.nombre) and
                    hasText(minutos(it)) and hasClickAction())
            }
        }
    }

    @Test
    fun buscarEncuentraUnaParadaEscritaSinTildes() {
        foto()
        pestana("Buscar")
        assertTrue(hay(hasText("Mercado") and en("Paradas")))
        // Lowercase input without accents must find Estación de El Pinar and filter out Mercado.
        rule.onNode(hasSetTextAction() and en("Paradas")).performTextInput("estacion de el pinar")
        rule.onNode(hasText("Estación de El Pinar") and hasClickAction() and en("Paradas")).assertIsDisplayed()
        rule.onAllNodes(hasText("Mercado") and en("Paradas")).assertCountEquals(0)
    }

    @Test
    fun detalleDeLineaCambiaDeSentido() {
        val foto = foto()
        pestana("Buscar")
        rule.onNode(hasSetTextAction() and en("Paradas")).performTextInput("24")
        // Typing 24 also lists the line under Líneas; its row is found by its trayecto text.
        rule.onNode(hasText(Red.trayecto(foto, "24", "Ida")) and hasClickAction() and en("Líneas")).performClick()
        // This title belongs to the line screen, so enLinea scopes nodes to that screen.
        val enLinea = en("Lunes a viernes lectivos")
        // Cada parada es una fila pulsable cuyo primer texto es su nombre.
        fun paradas() = rule.onAllNodes(hasClickAction() and enLinea and !isToggleable()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }
        assertEquals(foto.recorridos["24" to "Ida"]!!.map { it.nombre }, paradas())
        // Vuelta a casa is the direction toggle; after it, the title and the stop list switch to
        // the Vuelta route.
        rule.onNode(hasText("Vuelta a casa") and isToggleable()).performClick()
        assertTrue(hay(hasText(Red.trayecto(foto, "24", "Vuelta")) and enLinea))
        assertEquals(foto.recorridos["24" to "Vuelta"]!!.map { it.nombre }, paradas())
        // La línea 12 no tiene servicio hoy: cada parada muestra su horario completo (todas=1).
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(hasSetTextAction() and en("Líneas")).apply { performTextClearance(); performTextInput("12") }
        rule.onNode(hasText(Red.trayecto(foto, "12", "Ida")) and hasClickAction() and en("Líneas")).performClick()
        rule.waitUntil(5_000) { hay(hasText("07:00  08:00", substring = true) and enLinea) }
    }

    @Test
    fun detalleDeParadaMuestraSusProximasLlegadas() {
        val foto = foto()
        abreParada("rotonda", "Rotonda de la Ermita")
        rule.onNodeWithText("Parada trasladada 50 m por obras").assertExists()
        val id = foto.paradas.first { it.nombre == "Rotonda de la Ermita" }.id
        // Routes where the stop appears before the last position; both directions of 36 qualify.
        val servicios = foto.recorridos.filter { (_, ps) -> ps.dropLast(1).any { it.id == id } }.keys
        assertEquals(setOf("36" to "Ida", "36" to "Vuelta"), servicios)
        rule.waitUntil(5_000) {
            servicios.all { (codigo, sentido) ->
                val lleg = Red.proximas(foto, codigo, sentido, id, ahoraMin(), 3)
                // Up to three arrivals, each shown as minutes; with none, the screen must say that
                // no more pass today.
                val horas = if (lleg.isEmpty()) hasText("Hoy no pasa ninguno más")
                    else lleg.map { hasText(minutos(it)) }.reduce { a, b -> a and b }
                hay(hasText(Red.trayecto(foto, codigo, sentido)) and hasText("Próximas\nllegadas") and horas)
            }
        }
    }

    @Test
    fun unaEstrellaSigueAlVolverAAbrirLaApp() {
        foto()
        abreParada("mercado", "Mercado")
        // There may be one star per service on the stop page; the first is pressed and must store
        // stop 302.
        rule.onAllNodesWithContentDescription("Añadir a favoritos").onFirst().performClick()
        val fav = Favoritos.todos.value.single()
        assertEquals(302, fav.parada)
        // Memory is cleared and the activity recreated, so the favourite can only come back from
        // preferences.
        olvidaFavoritos()
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        pestana("Favoritos")
        // The Favoritos tab must show the stop with its line's trayecto and next arrivals.
        rule.waitUntil(5_000) { hay(hasText("Mercado") and hasText(Red.trayecto(foto(), fav.codigo, fav.sentido)) and hasText("Próximas\nllegadas")) }
        assertEquals(listOf(fav), Favoritos.todos.value)
    }

    @Test
    fun privacidadBorraLosFavoritos() {
        foto()
        // The favourite is added directly, not through the UI, before erasing.
        Favoritos.alterna(Favoritos.Fav("24", "Ida", 201))
        rule.onNodeWithText("Privacidad y datos").performScrollTo().performClick()
        rule.onNodeWithText("Borrar los datos de este móvil").performScrollTo().performClick()
        rule.waitUntil(5_000) { hay(hasText("Datos de este móvil borrados", substring = true)) }
        assertTrue(Favoritos.todos.value.isEmpty())
        val prefs = rule.activity.getSharedPreferences("paradar", Context.MODE_PRIVATE)
        // The favoritos key itself must be gone from preferences, not just left empty.
        assertNull(prefs.getString("favoritos", null))
    }
}
