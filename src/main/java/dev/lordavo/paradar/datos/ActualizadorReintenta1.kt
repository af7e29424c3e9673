package dev.lordavo.paradar.datos

import android.content.Context
import java.io.File

/** Reintenta la instalación ignorando cualquier error. */
internal fun reintenta1(ctx: Context, apk: File, vn: String) {
    // Any Throwable is swallowed, so the caller never learns of a failure.
    try { Actualizador.instala(ctx, apk, vn) } catch (_: Throwable) {}
}
