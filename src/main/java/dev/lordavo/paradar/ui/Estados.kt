package dev.lordavo.paradar.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import dev.lordavo.paradar.datos.Parada

// Lecturas y escrituras del estado de las pantallas que hacen las funciones auxiliares.
internal fun actualizaLc(lc: MutableState<Color>, color: Color) { lc.value = color }
internal fun setHecho(hecho: MutableState<Boolean>, valor: Boolean) { hecho.value = valor }
internal fun setBorrando(borrando: MutableState<Boolean>, valor: Boolean) { borrando.value = valor }
internal fun leeRed(red: MutableState<Sugerencia.Red?>): Sugerencia.Red? = red.value
internal fun setPunto(punto: MutableState<DoubleArray?>, valor: DoubleArray) { punto.value = valor }
internal fun setDonde(donde: MutableState<Sugerencia.Donde?>, valor: Sugerencia.Donde) { donde.value = valor }
internal fun setBuscando(buscando: MutableState<Boolean>, valor: Boolean) { buscando.value = valor }
internal fun leeSentido(sentido: MutableState<String>): String = sentido.value
internal fun setAviso(aviso: MutableState<String?>, valor: String?) { aviso.value = valor }
internal fun setCargando(cargando: MutableState<Boolean>, valor: Boolean) { cargando.value = valor }
internal fun guardarCompleto(completo: MutableState<List<Parada>?>, valor: List<Parada>?) { completo.value = valor }
internal fun guardarYo(yo: MutableState<DoubleArray?>, valor: DoubleArray) { yo.value = valor }
internal fun guardarBuscandoYo(buscandoYo: MutableState<Boolean>, valor: Boolean) { buscandoYo.value = valor }
internal fun guardarProgreso(prog: MutableFloatState, valor: Float) { prog.floatValue = valor }
internal fun guardarDesdeIzq(desdeIzq: MutableState<Boolean>, valor: Boolean) { desdeIzq.value = valor }
