/*
 * Launches MainActivity under Robolectric with native graphics against a local Servidor and waits
 * until Red has loaded its snapshot, routes and live data. It then checks the loaded lines and the
 * three tabs. Finally it prints the text visible within the root's bounds and writes a PNG capture
 * of the root to target/pantalla.png.
 */
package dev.lordavo.paradar

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import dev.lordavo.paradar.datos.Red
import dev.lordavo.paradar.stubs.Servidor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README: the start command): MainActivity against the stand-in of stubs/, its
 * three tabs and the network data loaded; prints what the screen shows and saves a screenshot to
 * target/pantalla.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Rule order 0 starts Servidor before the order-1 compose rule launches the activity, and
     * closes it only after that rule has finished.
     */
    @get:Rule(order = 0) val servidor = object : ExternalResource() {
        lateinit var s: Servidor
        override fun before() { s = Servidor.arranca(null) }
        override fun after() = s.close()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancaConLasTresPestanasYLosDatosDeLaRed() {
        // All three flows must be ready within 20 000 ms, or waitUntil fails the test.
        rule.waitUntil(20_000) { Red.foto.value != null && Red.rutas.value.isNotEmpty() && Red.vivos.value != null }
        val foto = Red.foto.value!!
        assertEquals(listOf("24", "36", "12"), foto.lineas.map { it.codigo })
        // rutas must hold routes for exactly the keys of foto.recorridos, no more and no fewer.
        assertEquals(foto.recorridos.keys, Red.rutas.value.keys)
        for (pestana in listOf("Inicio", "Buscar", "Favoritos")) rule.onNode(hasText(pestana) and hasClickAction()).assertExists()
        rule.waitForIdle()
        val raiz = rule.onRoot().fetchSemanticsNode()
        fun muestra(n: SemanticsNode) {
            // The check returns before recursing, so a node outside the root's bounds hides its
            // whole subtree from the printout. For the nodes printed, Text is preferred over
            // ContentDescription.
            if (!n.boundsInRoot.overlaps(raiz.boundsInRoot)) return
            (n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: n.config.getOrNull(SemanticsProperties.ContentDescription)
                ?.joinToString(" "))?.let { println("  " + it.replace("\n", " ")) }
            n.children.forEach(::muestra)
        }
        println("On screen:")
        muestra(raiz)
        // The relative path resolves against the test process's working directory, and
        // outputStream needs the target directory to exist already.
        val png = File("target/pantalla.png")
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
        println("screenshot: ${png.absolutePath}")
    }
}
