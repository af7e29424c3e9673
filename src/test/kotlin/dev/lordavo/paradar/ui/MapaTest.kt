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
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import dev.lordavo.paradar.datos.Red
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7, lines map: what MapaOsm draws for a snapshot, and a tap on a stop. */
@RunWith(RobolectricTestRunner::class)
class MapaTest {

    private fun mapa(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapa(g.getChildAt(it)) } }

    @Test
    fun dibujaRutasParadasYBusesYAbreLaParada() {
        val linea = Linea("L1", "1", "#2255AA", null, null, listOf("Ida", "Vuelta"))
        val a = Parada(1, "Campus", "UA", 38.38, -0.51, "oficial", listOf("08:00"))
        val b = Parada(2, "Plaza", "Pueblo", 38.50, -0.70, "oficial", listOf("08:30"))
        val foto = Red.Foto(listOf(linea), mapOf(("L1" to "Ida") to listOf(b, a), ("L1" to "Vuelta") to listOf(a, b)), null, 0L)
        val rutas = mapOf(
            ("L1" to "Ida") to listOf(doubleArrayOf(38.50, -0.70), doubleArrayOf(38.38, -0.51)),
            ("L1" to "Vuelta") to listOf(doubleArrayOf(38.38, -0.51), doubleArrayOf(38.44, -0.60), doubleArrayOf(38.50, -0.70)),
        )
        // The live bus comes first in the list; it must still be drawn after the estimated one.
        val vivo = Red.Bus(linea, "Ida", 38.45, -0.62, "08:00", fuente = "directo")
        val previsto = Red.Bus(linea, "Vuelta", 38.42, -0.55, "08:10")
        val abiertas = mutableListOf<Int>()

        val actividad = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        actividad.setContent {
            MapaOsm(Modifier, foto, rutas, null, true, 8 * 60.0, false, buses = listOf(vivo, previsto), onParada = { abiertas += it })
        }
        shadowOf(Looper.getMainLooper()).idle()
        val vista = mapa(actividad.window.decorView)!!

        val lineas = vista.overlays.filterIsInstance<Polyline>()
        assertEquals(2, lineas.size)
        val vuelta = lineas.single { it.actualPoints.size == 3 }
        val ida = lineas.single { it.actualPoints.size == 2 }
        assertTrue(vuelta.outlinePaint.pathEffect is DashPathEffect)
        assertNull(ida.outlinePaint.pathEffect)

        val marcas = vista.overlays.filterIsInstance<Marker>()
        val paradas = marcas.filter { it.title != null }
        assertEquals(setOf("Campus", "Plaza"), paradas.map { it.title }.toSet())
        // Buses follow the stops, estimated first and live last, so the live one is on top.
        val buses = marcas.drop(paradas.size)
        assertEquals(listOf(previsto.lat, vivo.lat), buses.map { it.position.latitude })
        assertTrue(vista.overlays.indexOf(paradas.last()) < vista.overlays.indexOf(buses.first()))

        // A tap on the "Plaza" stop, at its place on screen, opens that stop.
        vista.layout(0, 0, 480, 800)
        vista.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
        val plaza = paradas.single { it.title == "Plaza" }
        val p = vista.projection.toPixels(GeoPoint(b.lat!!, b.lon!!), null)
        val t = SystemClock.uptimeMillis()
        val toque = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0)
        assertTrue(plaza.onSingleTapConfirmed(toque, vista))
        assertEquals(listOf(2), abiertas)

        // The theme rule the screens rest on: an unreadable line colour falls back to Rojo.
        assertEquals(Rojo, color("azul"))
        assertEquals(Color(0xFF2255AA), color(linea.color))
    }
}
