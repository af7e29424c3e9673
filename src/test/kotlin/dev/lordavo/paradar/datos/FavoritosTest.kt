/*
 * Checks how Favoritos reads and writes the favoritos preference. Entries are split on semicolons,
 * and each must be line|direction|numeric stop; anything else is dropped. abre nulls Favoritos'
 * private prefs field by reflection before calling init, so every read after it comes from
 * SharedPreferences again.
 */
package dev.lordavo.paradar.datos

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FavoritosTest {
    /** Como al abrir la app de nuevo: Favoritos vuelve a leer las Preferencias. */
    private fun abre(ctx: Context) {
        // prefs is a private static field; nulling it keeps init from reusing the earlier
        // instance.
        Favoritos::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        Favoritos.init(ctx)
    }

    @Test
    fun soloValenLasEntradasCompletasYAlternarSeGuarda() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("paradar", Context.MODE_PRIVATE)
        // Only the first and last entries are whole; the empty one, the non-numeric stop, the
        // two-field one and the four-field one are rejected.
        prefs.edit().putString("favoritos", "24|Ida|201;;36|Vuelta|x;9|Ida;24|Vuelta|1|2;36|Ida|302").commit()
        abre(ctx)
        assertEquals(listOf(Favoritos.Fav("24", "Ida", 201), Favoritos.Fav("36", "Ida", 302)), Favoritos.todos.value)

        // alterna removes a favourite that is present and appends one that is new at the end,
        // writing the string each time.
        Favoritos.alterna(Favoritos.Fav("24", "Ida", 201))
        Favoritos.alterna(Favoritos.Fav("9", "Vuelta", 7))
        assertEquals("36|Ida|302;9|Vuelta|7", prefs.getString("favoritos", null))
        abre(ctx)
        assertEquals(listOf(Favoritos.Fav("36", "Ida", 302), Favoritos.Fav("9", "Vuelta", 7)), Favoritos.todos.value)

        // borraTodo must clear the stored string as well, because abre reads it again.
        Favoritos.borraTodo()
        abre(ctx)
        assertTrue(Favoritos.todos.value.isEmpty())
    }
}
