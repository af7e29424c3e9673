package dev.lordavo.paradar.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Pide la posición actual y, si la red ya está cargada, guarda el punto y dónde
 * queda respecto a la red; sin posición, lo marca como lejos.
 */
internal suspend fun buscarPunto(
    ctx: Context,
    red: MutableState<Sugerencia.Red?>,
    punto: MutableState<DoubleArray?>,
    donde: MutableState<Sugerencia.Donde?>,
    buscando: MutableState<Boolean>,
) {
    val loc = Sugerencia.ping(ctx)
    val r = leeRed(red)
    // With a position but no red yet, punto and donde stay unchanged.
    if (loc != null && r != null) {
        setPunto(punto, doubleArrayOf(loc.latitude, loc.longitude))
        setDonde(donde, Sugerencia.donde(r, loc.latitude, loc.longitude))
    } else if (loc == null) {
        // No position counts as Lejos, even when red is not loaded.
        setDonde(donde, Sugerencia.Donde.Lejos)
    }
    // buscando is cleared on every path.
    setBuscando(buscando, false)
}
