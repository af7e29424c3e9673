package dev.lordavo.paradar.ui

import unnamed.h81

/**
 * Going back always returns to page 0, not to the previous page.
 */
internal suspend fun irAtrasPagina(pager: h81) = pager.g(0)
