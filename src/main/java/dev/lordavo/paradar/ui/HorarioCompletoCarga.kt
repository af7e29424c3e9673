package dev.lordavo.paradar.ui

import dev.lordavo.paradar.datos.Red
import unnamed.x01

/** Carga el horario completo cuando la foto indica que la línea está sin servicio. */
internal suspend fun horarioCompletoCarga(
    foto: Red.Foto,
    codigo: String,
    sentido: x01,
    completo: x01,
) {
    // Only a line without service gets its full timetable; otherwise nothing is stored.
    if (foto.sinServicio != null) {
        val idaVuelta = Red.horarioCompleto(codigo, leerSentido(sentido))
        guardarCompleto(completo, idaVuelta)
    }
}
