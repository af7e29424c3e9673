package dev.lordavo.paradar.ui

import android.content.Context
import unnamed.x01

/** Localiza al usuario y marca que ya no se le está buscando. */
internal suspend fun localizaYo(
    ctx: Context,
    yo: x01,
    buscandoYo: x01,
) {
    Sugerencia.ping(ctx)?.let { guardarYo(yo, doubleArrayOf(it.latitude, it.longitude)) }
    // Cleared even when ping returns null, so the searching flag never stays set.
    guardarBuscandoYo(buscandoYo, false)
}
