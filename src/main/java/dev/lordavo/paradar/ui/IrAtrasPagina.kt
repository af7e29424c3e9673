/*
 * Animates the pager back to page 0, the first page.
 */
package dev.lordavo.paradar.ui

import androidx.compose.foundation.pager.PagerState

internal suspend fun irAtrasPagina(pager: PagerState) = pager.animateScrollToPage(0)
