/*
 * Screens form a sealed set, so a when over Pant can be exhaustive; Parada and Linea carry their
 * own data.
 */
package dev.lordavo.paradar.ui

/** Pantallas de la app. */
sealed interface Pant {

    data object Inicio : Pant

    data class Parada(val id: Int) : Pant

    data class Linea(val codigo: String, val sentido: String) : Pant

    data object Mapa : Pant

    data object Buscar : Pant

    data object Compartir : Pant

    data object Favoritos : Pant

    data object Privacidad : Pant
}
