package dev.lordavo.paradar.ui

import androidx.compose.foundation.pager.PagerState

/**
 * The page index k goes to animateScrollToPage unchanged, without any bounds check.
 */
internal suspend fun irAPagina(pager: PagerState, k: Int) = pager.animateScrollToPage(k)
