package dev.lordavo.paradar.ui

import unnamed.h81

/**
 * The page index k goes to g unchanged, without any bounds check.
 */
internal suspend fun irAPagina(pager: h81, k: Int) = pager.g(k)
