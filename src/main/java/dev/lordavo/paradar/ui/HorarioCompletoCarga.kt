package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import dev.lordavo.paradar.datos.Parada
import dev.lordavo.paradar.datos.Red

/** Carga el horario completo cuando la foto indica que la línea está sin servicio. */
internal suspend fun horarioCompletoCarga(
    foto: Red.Foto,
    codigo: String,
    sentido: MutableState<String>,
    completo: MutableState<List<Parada>?>,
) {
    // Only a line without service gets its full timetable; otherwise nothing is stored.
    if (foto.sinServicio != null) {
        val idaVuelta = Red.horarioCompleto(codigo, leeSentido(sentido))
        guardarCompleto(completo, idaVuelta)
    }
}
