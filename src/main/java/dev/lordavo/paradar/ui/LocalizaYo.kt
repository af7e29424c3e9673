package dev.lordavo.paradar.ui

import android.content.Context
import androidx.compose.runtime.MutableState

/** Localiza al usuario y marca que ya no se le está buscando. */
internal suspend fun localizaYo(
    ctx: Context,
    yo: MutableState<DoubleArray?>,
    buscandoYo: MutableState<Boolean>,
) {
    Sugerencia.ping(ctx)?.let { guardarYo(yo, doubleArrayOf(it.latitude, it.longitude)) }
    // Cleared even when ping returns null, so the searching flag never stays set.
    guardarBuscandoYo(buscandoYo, false)
}
