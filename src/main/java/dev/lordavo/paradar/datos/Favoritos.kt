package dev.lordavo.paradar.datos

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Paradas guardadas a mano por el usuario, que se pueden poner y quitar cuando quiera. */
object Favoritos {

    /** Una parada guardada: línea, sentido y parada. */
    data class Fav(val codigo: String, val sentido: String, val parada: Int) {
        /** Su forma en las Preferencias, línea|sentido|parada; con | porque ;
         *  separa cada una. */
        val clave get() = "$codigo|$sentido|$parada"
    }

    private val _todos = MutableStateFlow<List<Fav>>(emptyList())
    /** Las paradas guardadas, por el orden en que se fijaron. */
    val todos: StateFlow<List<Fav>> = _todos

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // A second call keeps the list already loaded and the first context's preferences.
        if (::prefs.isInitialized) return
        prefs = context.getSharedPreferences("paradar", Context.MODE_PRIVATE)
        // An empty value splits into one blank piece, which the filter drops.
        _todos.value = (prefs.getString("favoritos", "") ?: "")
            .split(";").filter { it.isNotBlank() }
            .mapNotNull { f ->
                val p = f.split("|")
                // Solo vale una entrada con sus tres partes exactas
                if (p.size != 3) return@mapNotNull null
                Fav(p[0],
                    p[1],
                    p[2].toIntOrNull()
                        ?: return@mapNotNull null)
            }
    }

    /** Lo mete si no estaba, lo saca si estaba. */
    fun alterna(f: Fav) {
        // Fav compares by its three fields, so an equal copy toggles the stored one; new entries
        // go at the end.
        _todos.value = if (es(f)) _todos.value - f else _todos.value + f
        prefs.edit().putString("favoritos",
            _todos.value.joinToString(";") { it.clave }).apply()
    }

    /** Vacía la lista y limpia las Preferencias. */
    fun borraTodo() {
        _todos.value = emptyList()
        // Before init nothing is stored, so only the list is emptied.
        if (::prefs.isInitialized) prefs.edit().remove("favoritos").apply()
    }

    fun es(f: Fav) = f in _todos.value
}
