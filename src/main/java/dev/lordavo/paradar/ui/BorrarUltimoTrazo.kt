package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableState
import dev.lordavo.paradar.captura.Motor

/**
 * Pide al motor que borre el último trazo, guarda en [hecho] si se pudo y quita
 * el estado de borrado.
 */
internal suspend fun borrarUltimoTrazo(hecho: MutableState<Boolean>, borrando: MutableState<Boolean>) {
    val ok = Motor.borrarUltimo()
    // Stores whatever Motor.borrarUltimo returned, so false is kept too.
    setHecho(hecho, ok)
    setBorrando(borrando, false)
}
