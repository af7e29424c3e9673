package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import dev.lordavo.paradar.captura.Motor
import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Parada
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carga el trazado de la línea y, si llega con al menos dos puntos, arranca el
 * motor y después el servicio; si no, deja un aviso y no arranca nada.
 */
internal suspend fun cargarTrazado(
    linea: Linea,
    s: String,
    ps: List<Parada>,
    arrancaServicio: () -> Unit,
    sentido: MutableState<String>,
    aviso: MutableState<String?>,
    cargando: MutableState<Boolean>,
) {
    // Any exception from the load becomes null and takes the warning path below.
    val ruta = try {
        withContext(Dispatchers.IO) { cargarRuta(linea, sentido) }
    } catch (e: Throwable) {
        null
    }
    // A trazado needs at least two points; with fewer, Motor is never started.
    if (ruta == null || ruta.size < 2) {
        setAviso(aviso, "No he podido cargar el trazado de la línea. Revisa la conexión.")
        setCargando(cargando, false)
        return
    }
    Motor.empezar(linea, leeSentido(sentido), s, ps, ruta)
    // Runs only after Motor.empezar; cargando is cleared on both paths.
    arrancaServicio.invoke()
    setCargando(cargando, false)
}
