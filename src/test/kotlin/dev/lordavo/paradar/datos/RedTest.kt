/*
 * Tests Red's pure rules on Foto objects built in memory with no server. proximas, salidas,
 * cercanas, buses and trayecto each take a foto and a time in minutes of the day. parada builds a
 * Parada whose optional fuentes and notas lists line up with horas by position. l1 names a
 * destination used for its Ida, while l2 has none and only one direction.
 */
package dev.lordavo.paradar.datos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas de Red sobre una foto hecha a mano. */
class RedTest {
    /**
     * fuentes and notas are matched to horas by index and may be shorter than it.
     */
    private fun parada(id: Int, zona: String?, lat: Double?, lon: Double?, vararg horas: String,
                       fuentes: List<String> = emptyList(), notas: List<String?> = emptyList()) =
        Parada(id, "P$id", zona, lat, lon, "gtfs", horas.toList(), fuentes = fuentes, notas = notas)

    private val l1 = Linea("L1", "1", "#C62828", "Universidad", null, listOf("Ida", "Vuelta"))
    private val l2 = Linea("L2", "2", "#1565C0", null, null, listOf("Ida"))

    @Test
    fun proximasSaltaLoPasadoYLoIlegibleYOrdenaConSuFuenteYNota() {
        // The times are unsorted and include an unreadable one, so proximas must parse, skip and
        // sort them.
        val p = parada(1, "A", 38.0, -0.5, "09:15", "08:00", "07:30", "sin hora", "07:45",
            fuentes = listOf("medida", "directo"), notas = listOf(null, "Refuerzo"))
        val foto = Red.Foto(listOf(l1), mapOf(("L1" to "Ida") to listOf(p)), null, 0)
        // At 465 minutes (07:45), 07:30 is past and dropped and "sin hora" is skipped. That leaves
        // 07:45 at 0 minutes, 08:00 at 15 and 09:15 at 90, limited to 5.
        val r = Red.proximas(foto, "L1", "Ida", 1, 7 * 60 + 45, 5)
        assertEquals(listOf("07:45", "08:00", "09:15"), r.map { it.hora })
        assertEquals(listOf(0, 15, 90), r.map { it.minutos })
        // fuente y nota van con la posición de la hora, no con el orden del resultado
        assertEquals(listOf("oficial", "directo", "medida"), r.map { it.fuente })
        assertEquals(listOf(null, "Refuerzo", null), r.map { it.nota })
        // A limit of 1 keeps only the earliest time.
        assertEquals(listOf("07:45"), Red.proximas(foto, "L1", "Ida", 1, 465, 1).map { it.hora })
        // An unknown direction, line or stop each give an empty list, not an error.
        assertTrue(Red.proximas(foto, "L1", "Vuelta", 1, 0).isEmpty())
        assertTrue(Red.proximas(foto, "L9", "Ida", 1, 0).isEmpty())
        assertTrue(Red.proximas(foto, "L1", "Ida", 99, 0).isEmpty())
    }

    @Test
    fun salidasDaLaProximaDeCadaCabeceraOrdenadaYCercanasSoloDentroDelRadio() {
        val ida1 = listOf(parada(1, "A", 38.40, -0.53, "08:30", "09:30"), parada(2, "UA", 38.38, -0.51, "08:45", "09:45"))
        val vuelta1 = listOf(parada(2, "UA", 38.38, -0.51, "08:05"), parada(1, "A", 38.40, -0.53, "08:20"))
        // Stop 3 has no coordinates, so it can never be matched by distance.
        val ida2 = listOf(parada(3, "B", null, null, "07:00"), parada(4, "B", 38.30, -0.40, "07:10"))
        val foto = Red.Foto(listOf(l1, l2),
            mapOf(("L1" to "Ida") to ida1, ("L1" to "Vuelta") to vuelta1, ("L2" to "Ida") to ida2), null, 0)
        // At 08:00, L1 Vuelta leaves stop 2 at 08:05 and L1 Ida leaves stop 1 at 08:30, sorted by
        // time; 09:30 is not the next one, so it is left out.
        val salidas = Red.salidas(foto, 8 * 60)
        // L2 ya no sale hoy; de L1, cada sentido desde su primera parada
        assertEquals(listOf("Vuelta" to "08:05", "Ida" to "08:30"), salidas.map { it.sentido to it.hora })
        assertEquals(listOf(2, 1), salidas.map { it.parada.id })

        // Junto a la parada 1: en cada recorrido, su parada más cercana; la 4 queda a más de 3 km
        val cerca = Red.cercanas(foto, 38.4001, -0.5301, 8 * 60)
        assertEquals(listOf(1 to "Ida", 1 to "Vuelta"), cerca.map { it.parada.id to it.sentido }.sortedBy { it.second })
        assertTrue(cerca.all { it.metros != null && it.metros!! < 50 })
        // The minutes are the next time at the matched stop: 08:20 − 08:00 = 20 on Vuelta and
        // 08:30 − 08:00 = 30 on Ida.
        assertEquals(listOf(20, 30), cerca.map { it.minutos })
        // The point is about 14 m from stop 1, so a 5 m radius leaves nothing.
        assertTrue(Red.cercanas(foto, 38.4001, -0.5301, 8 * 60, radioMetros = 5.0).isEmpty())
    }

    @Test
    fun busesInterpolaEnSuTramoYDescartaLoQueNoCuadra() {
        val a = parada(1, "A", 38.0, -0.5, "10:00", "11:00")
        val b = parada(2, "B", 38.1, -0.6, "10:10", "11:10")
        val foto = Red.Foto(listOf(l1, l2), mapOf(
            ("L1" to "Ida") to listOf(a, b),
            // horas desparejas: el recorrido entero se descarta
            ("L2" to "Ida") to listOf(parada(3, "C", 38.0, -0.5, "10:00", "11:00"), parada(4, "C", 38.1, -0.6, "10:10")),
        ), null, 0)
        // At 604 minutes (10:04), the 10:00 trip is 4 of its 10 minutes from a to b. That gives
        // lat = 38.0 + 0.4 × 0.1 = 38.04 and lon = −0.5 − 0.4 × 0.1 = −0.54.
        val enCamino = Red.buses(foto, 604.0)
        assertEquals(1, enCamino.size)
        with(enCamino.single()) {
            assertEquals("10:00", salida)
            assertEquals(38.04, lat, 1e-9)
            assertEquals(-0.54, lon, 1e-9)
        }
        // At exactly 11:00, the second trip is placed at its start.
        assertEquals(listOf("11:00"), Red.buses(foto, 11 * 60.0).map { it.salida })
        // At 10:30, the first trip has ended and the second has not started, so no bus is placed.
        assertTrue(Red.buses(foto, 10 * 60 + 30.0).isEmpty())
        // With b lacking lat, its segment can't be interpolated and no bus is placed.
        val sinCoordenadas = Red.Foto(listOf(l1), mapOf(("L1" to "Ida") to listOf(a, b.copy(lat = null))), null, 0)
        assertTrue(Red.buses(sinCoordenadas, 604.0).isEmpty())
    }

    @Test
    fun trayectoUsaElDestinoDeLaLineaOResumeLasZonas() {
        val ida = listOf(parada(1, "Villaverde", 0.0, 0.0), parada(2, "Villaverde", 0.0, 0.0),
            parada(3, "Los Almendros", 0.0, 0.0), parada(4, "UA Norte", 0.0, 0.0), parada(5, null, 0.0, 0.0))
        val foto = Red.Foto(listOf(l1, l2),
            mapOf(("L1" to "Ida") to ida, ("L1" to "Vuelta") to ida.reversed(), ("L2" to "Ida") to ida), null, 0)
        // L1 has a destination for Ida, so trayecto returns it unchanged.
        assertEquals("Universidad", Red.trayecto(foto, "L1", "Ida"))
        // Without a destination, the zones are taken in route order with the null one dropped and
        // repeats merged. UA Norte shows as UA, on the arrow's side in both directions.
        assertEquals("UA → Los Almendros · Villaverde", Red.trayecto(foto, "L1", "Vuelta"))
        assertEquals("Villaverde · Los Almendros → UA", Red.trayecto(foto, "L2", "Ida"))
    }
}
