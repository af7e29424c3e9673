/*
 * Checks the map screens through the osmdroid views that sit inside Compose. The first test posts
 * a live position to Servidor and opens MainActivity's line map. It then reads the MapView's
 * overlays: one Polyline per route with only Vuelta dashed, a Marker per stop, then the bus
 * markers, and finally a tap on a stop opens its page. The second test builds MapaOsm directly on
 * a bare activity to check that live buses are drawn after estimated ones, and checks the color
 * helper. mapas walks the view tree to gather every MapView.
 */
package dev.lordavo.paradar.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import dev.lordavo.paradar.MainActivity
import dev.lordavo.paradar.datos.Api
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import dev.lordavo.paradar.datos.Red
import dev.lordavo.paradar.stubs.Servidor
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7, lines map: MainActivity → "Mapa de líneas" (MapaLineas → MapaOsm) against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class MapaTest {
    @get:Rule val regla = createEmptyComposeRule()

    /**
     * Depth-first over children in index order, so the result follows the view tree's order.
     */
    private fun mapas(v: View): List<MapView> = when (v) {
        is MapView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { mapas(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun rutasParadasYBusEnDirectoYUnaParadaSeAbre(): Unit = Servidor.arranca(null).use {
        // A live bus: a point of the 08:00 trip of the 24, sent the way the app's capture sends it.
        val via = JSONObject().put("dispositivo_id", "movil-1").put("linea", "24").put("sentido", "Ida").put("salida", "08:00")
        val sesion = Api.pide("/api/captura/sesion", "POST", via).json().getString("sesion")
        val punto = JSONObject().put("lat", 38.39575).put("lon", -0.52375).put("precision", 12).put("t", System.currentTimeMillis())
        Api.pide("/api/posiciones", "POST", JSONObject(via.toString()).put("puntos", JSONArray().put(punto)), mapOf("x-captura" to sesion))

        val escenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits until Red holds the route shapes and a directo bus before opening the map, so the
        // overlays checked below can be there.
        regla.waitUntil(20_000) { Red.rutas.value.isNotEmpty() && Red.vivos.value.orEmpty().any { it.fuente == "directo" } }
        regla.onNodeWithText("Mapa de líneas").performScrollTo().performClick()
        regla.waitForIdle()
        lateinit var vista: MapView
        // The home preview stays under the stacked screen: the full map is the last one.
        escenario.onActivity { vista = mapas(it.window.decorView).last() }
        val foto = Red.foto.value!!

        // One line per route, in the routes' order, and only the Vuelta ones dashed.
        val lineas = vista.overlays.filterIsInstance<Polyline>()
        // Comparing each route key's Vuelta flag with each line's dash flag checks count, order
        // and dashing in one assertion.
        assertEquals(Red.rutas.value.keys.map { it.second == "Vuelta" }, lineas.map { it.outlinePaint.pathEffect is DashPathEffect })
        val marcas = vista.overlays.filterIsInstance<Marker>()
        // Stop markers have a title and bus markers have none, which is how they are told apart
        // here.
        val paradas = marcas.filter { it.title != null }
        assertEquals(foto.paradas.map { it.nombre }.toSet(), paradas.map { it.title }.toSet())
        // After the stops come the backend's buses, those the timetable places and then, on top, the live one.
        val buses = Red.vivos.value!!.sortedBy { it.fuente == "directo" }
        assertEquals(buses.map { GeoPoint(it.lat, it.lon) }, marcas.drop(paradas.size).map { it.position })
        assertEquals(38.39575, buses.last().lat, 1e-9)

        // A tap on the map where "Paseo del Mar" stands opens that stop. It is on the line without service
        // only, so no bus that the timetable places can cover it.
        vista.draw(Canvas(Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)))
        val paseo = foto.paradas.single { it.nombre == "Paseo del Mar" }
        val p = vista.projection.toPixels(GeoPoint(paseo.lat!!, paseo.lon!!), null)
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point 50 ms apart form a tap; idling the main looper for a
        // second lets its click run.
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Its page shows the name; the search tab, composed beside it, has a clickable row with it too.
        regla.onNode(hasText("Paseo del Mar") and !hasClickAction()).assertIsDisplayed()
        escenario.close()
    }

    @Test
    fun losBusesEnDirectoSeDibujanEncimaDeLosEstimados() {
        val linea = Linea("L1", "1", "#2255AA", null, null, listOf("Ida"))
        val parada = Parada(1, "Campus", "UA", 38.38, -0.51, "oficial", listOf("08:00"))
        val foto = Red.Foto(listOf(linea), mapOf(("L1" to "Ida") to listOf(parada)), null, 0L)
        // The live bus comes first in the list; it must still be drawn after the estimated one.
        val vivo = Red.Bus(linea, "Ida", 38.45, -0.62, "08:00", fuente = "directo")
        val previsto = Red.Bus(linea, "Ida", 38.42, -0.55, "08:20")
        val actividad = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        actividad.setContent { MapaOsm(Modifier, foto, emptyMap(), null, true, 480.0, false, buses = listOf(vivo, previsto)) }
        // Idling the main looper lets composition create the MapView and its overlays.
        shadowOf(Looper.getMainLooper()).idle()
        val marcas = mapas(actividad.window.decorView).single().overlays.filterIsInstance<Marker>()
        // The stop's marker comes first, then the two bus markers, which have no title.
        assertEquals(listOf("Campus", null, null), marcas.map { it.title })
        // The estimated bus (38.42) comes before the live one (38.45), so the live marker is drawn
        // on top.
        assertEquals(listOf(previsto.lat, vivo.lat), marcas.drop(1).map { it.position.latitude })

        // The theme rule the screens rest on: an unreadable line colour falls back to Rojo.
        assertEquals(Rojo, color("azul"))
        // A #RRGGBB string maps to an opaque Color, so #2255AA becomes 0xFF2255AA.
        assertEquals(Color(0xFF2255AA), color(linea.color))
    }
}
