/*
 * Animates the pager to a screen's tab page: Buscar 1, Favoritos 2, every other screen 0.
 */
package dev.lordavo.paradar.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun irAPestana(pager: PagerState, pant: Pant) {
    pager.animateScrollToPage(
        when (pant) {
            Pant.Buscar -> 1
            Pant.Favoritos -> 2
            else -> 0
        }
    )
}
