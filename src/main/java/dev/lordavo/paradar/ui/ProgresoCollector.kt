package dev.lordavo.paradar.ui

import unnamed.b90
import unnamed.uz0
import unnamed.x01
import unnamed.zg

/** Vuelca cada evento recibido en el progreso y en si llega desde la izquierda. */
internal class ProgresoCollector(
    private val prog: uz0,
    private val desdeIzq: x01,
) : b90<zg> {
    override suspend fun emit(value: zg) {
        guardarProgreso(prog, value.c)
        // A d of exactly 0 means from the left; anything else stores false.
        guardarDesdeIzq(desdeIzq, value.d == 0)
    }
}
