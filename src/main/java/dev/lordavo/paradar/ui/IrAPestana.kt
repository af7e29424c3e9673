package dev.lordavo.paradar.ui

import unnamed.h81

internal suspend fun irAPestana(pager: h81, pant: Pant) {
    pager.g(
        when (pant) {
            Pant.Buscar -> 1
            Pant.Favoritos -> 2
            else -> 0
        }
    )
}
