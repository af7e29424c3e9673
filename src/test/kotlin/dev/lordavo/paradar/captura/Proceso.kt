package dev.lordavo.paradar.captura

import android.location.Location
import android.location.LocationManager
import dev.lordavo.paradar.datos.Api
import dev.lordavo.paradar.datos.Geo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Test helpers for the capture: a process restart for Motor, and GPS fixes along a route. */
object Proceso {

    /**
     * Waits until Motor has no job left (the sends its marks launch included) and its thread has
     * run what other callers left there (a Vigia that WorkManager runs when it is enqueued).
     */
    fun espera() = runBlocking {
        // Joining the children can launch more work, so the loop repeats until a pass finds no
        // child left.
        do {
            val hijos = Motor.ambito.coroutineContext[Job]!!.children.toList()
            hijos.forEach { it.join() }
            // The empty block runs on Motor's dispatcher with the scope's Job removed, so it is
            // not a child of Motor's scope. It returns once that dispatcher reaches it.
            withContext(Motor.ambito.coroutineContext.minusKey(Job)) {}
        } while (hijos.isNotEmpty())
    }

    /**
     * What a new process leaves of Motor: its files only. Robolectric keeps the object between
     * tests and each test has its own files, so its memory is cleared by reflection. Motor.init
     * then reads the files of the running test.
     */
    @Suppress("UNCHECKED_CAST")
    fun reinicia() {
        // Draining first keeps a running Motor job from writing these fields while they are being
        // reset.
        espera()
        // The names must match Motor's private fields; a renamed field makes getDeclaredField
        // throw NoSuchFieldException.
        fun campo(n: String) = Motor::class.java.getDeclaredField(n).apply { isAccessible = true }
        campo("listo").setBoolean(Motor, false)
        for (n in listOf("viajeActual", "deshacer")) campo(n).set(Motor, null)
        for (n in listOf("tBueno", "tGps")) campo(n).setLong(Motor, 0)
        (campo("cola").get(Motor) as Cola).let { it.p.clear(); it.e.clear() }
        (campo("sesiones").get(Motor) as HashMap<*, *>).clear()
        (campo("_ultimo").get(Motor) as MutableStateFlow<JSONObject?>).value = null
    }

    /** Starts a trip on the stand-in's line 24 Ida, as the share screen does; gives its route. */
    fun empieza(): List<DoubleArray> = runBlocking(Dispatchers.IO) {
        // The route, the line and the stop list come from Servidor through Api, on the IO
        // dispatcher.
        val ruta = Api.ruta("24", "Ida")
        Motor.empezar(Api.lineas().first { it.codigo == "24" }, "Ida", "08:00", Api.recorrido("24", "Ida"), ruta)
        ruta
    }

    /**
     * The defaults give a GPS fix at the current time, with 5 m accuracy and speed 0.
     */
    fun fix(q: DoubleArray, t: Long = System.currentTimeMillis(), precision: Float = 5f, v: Float = 0f,
            proveedor: String = LocationManager.GPS_PROVIDER) = Location(proveedor).apply {
        latitude = q[0]; longitude = q[1]; accuracy = precision; time = t; speed = v
    }

    /** Feeds a fix to Motor and waits for it to be handled. */
    fun lee(loc: Location) = runBlocking { Motor.posicion(loc).join() }

    /** The point at s metres along the route. */
    fun en(ruta: List<DoubleArray>, s: Double): DoubleArray {
        val acc = Geo.acumulado(ruta)
        // i is the first vertex whose cumulative distance reaches s; past the end, the last point
        // is returned.
        val i = (1 until ruta.size).firstOrNull { acc[it] >= s } ?: return ruta.last()
        // Interpolates linearly along the segment. With acc 0, 100 and 250, s = 175 gives i = 2
        // and f = 0.5, the midpoint of the second segment.
        val f = (s - acc[i - 1]) / (acc[i] - acc[i - 1])
        return doubleArrayOf(ruta[i - 1][0] + f * (ruta[i][0] - ruta[i - 1][0]), ruta[i - 1][1] + f * (ruta[i][1] - ruta[i - 1][1]))
    }
}
