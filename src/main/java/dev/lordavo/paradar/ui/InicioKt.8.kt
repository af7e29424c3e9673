package dev.lordavo.paradar.ui

import dev.lordavo.paradar.datos.Linea
import dev.lordavo.paradar.datos.Red
import unnamed.LambdaResult
import unnamed.NavigationCallback
import unnamed.OnClickAction
import unnamed.SnapshotStateValue
import unnamed.SortEntry
import unnamed.UiComposer

// Public entry points that delegate to private helpers declared in this file.
fun lineaOverlay(linea: Linea, x: SnapshotStateValue): LambdaResult {
    return mapaLineasOverlay(linea, x)
}

/**
 * All seven arguments pass through unchanged and in order, so changed and changed2 must keep
 * matching fotoDetalleParadaContent's parameter positions.
 */
fun fotoDetalleParada(foto: Red.Foto, index: Int, onClick: OnClickAction, navigation: NavigationCallback, changed: Int, composer: UiComposer, changed2: Int): LambdaResult {
    return fotoDetalleParadaContent(foto, index, onClick, navigation, changed, composer, changed2)
}

/**
 * The key is returned as is, so sorting matches detalleParadaSortKey exactly.
 */
fun paradaSortKey(q: SortEntry): Comparable<*> {
    return detalleParadaSortKey(q)
}
