/*
 * Resolves the app's colors and builds its Material theme. Each paired color holds a light and a
 * dark value, and the public getters pick one through LocalOscuro, so they give the right value
 * only when read inside TemaParadar; outside it LocalOscuro stays false and they give the light
 * value. TemaParadar reads night mode from the configuration, provides it through LocalOscuro and
 * then calls Esquema. Esquema mixes the animated accent with those pairs and takes the remaining
 * roles from a library scheme. color turns hex text into a Color and falls back to Rojo.
 */
package dev.lordavo.paradar.ui

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration

/*
 * Theme colors for this app. Most come as light/dark pairs resolved through LocalOscuro, and
 * Esquema combines them with an accent into a full Material color scheme.
 */

// El CompositionLocal que dice si estamos en modo oscuro o claro.
/**
 * false unless TemaParadar provides the mode.
 */
val LocalOscuro = staticCompositionLocalOf { false }

// Pares de colores: primero = claro, segundo = oscuro.
private val cPapel = par(0xFFF3EEE4, 0xFF151412)
/**
 * Papel2 reaches the scheme as both surfaceVariant and surfaceContainer.
 */
private val cPapel2 = par(0xFFEBE4D6, 0xFF1E1C19)
/**
 * Raya reaches the scheme only as outlineVariant.
 */
private val cRaya = par(0xFFD6CDBD, 0xFF3A362F)
/**
 * Tinta fills many roles at once (onBackground, onSurface, secondary, secondaryContainer, outline,
 * inverseSurface, onPrimaryContainer), so changing this pair recolors all of them.
 */
private val cTinta = par(0xFF1C1B19, 0xFFEDE6D8)
/**
 * Gris reaches the scheme only as onSurfaceVariant.
 */
private val cGris = par(0xFF6F6A60, 0xFFA39C8F)

/**
 * Led, Ambar and Rojo are the same in both modes.
 */
val Led = Color(0xFF141310)
/**
 * Ambar becomes the tertiary role, with Led as the color drawn on it.
 */
val Ambar = Color(0xFFFFB23F)
/**
 * Rojo is also what color returns whenever parseColor throws on its text.
 */
val Rojo = Color(0xFFD4441C)

/**
 * The mode comes from LocalOscuro at the call site, so the result depends on where in the tree
 * this is read.
 */
val Gris: Color @Composable @ReadOnlyComposable get() = pick(cGris, LocalOscuro.current)

/**
 * Same rule as Gris, using the cPapel pair.
 */
val Papel: Color @Composable @ReadOnlyComposable get() = pick(cPapel, LocalOscuro.current)

/**
 * Same rule as Gris, using the cPapel2 pair.
 */
val Papel2: Color @Composable @ReadOnlyComposable get() = pick(cPapel2, LocalOscuro.current)

/**
 * Same rule as Gris, using the cRaya pair.
 */
val Raya: Color @Composable @ReadOnlyComposable get() = pick(cRaya, LocalOscuro.current)

/**
 * Same rule as Gris, using the cTinta pair.
 */
val Tinta: Color @Composable @ReadOnlyComposable get() = pick(cTinta, LocalOscuro.current)

/**
 * Packs the light color first and the dark color second. pick relies on this order.
 */
private fun par(claro: Long, oscuro: Long): Pair<Color, Color> = Color(claro) to Color(oscuro)

/**
 * true selects second (dark) and false selects first (light).
 */
private fun pick(par: Pair<Color, Color>, esOscuro: Boolean): Color = if (esOscuro) par.second else par.first

// Si el texto no es un color válido, se usa el rojo.
fun color(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Rojo)

/**
 * Builds the Material color scheme from an accent color and the mode, then shows contenido
 * under MaterialTheme with its default shapes.
 */
@Composable
private fun Esquema(acento: Color, oscuro: Boolean, contenido: @Composable () -> Unit) {
    // Animamos el color del acento cuando cambia.
    val animado by animateColorAsState(acento)
    // base only supplies the roles this theme does not derive from the accent or from the
    // paper and ink pairs.
    val base = if (oscuro) {
        // This branch lists every role explicitly, while the light branch takes lightColorScheme's
        // defaults. A role read from base therefore gets these explicit values in dark mode and
        // the library defaults in light mode.
        darkColorScheme(
            primary = Color(208, 188, 255), onPrimary = Color(56, 30, 114),
            primaryContainer = Color(79, 55, 139), onPrimaryContainer = Color(234, 221, 255),
            inversePrimary = Color(103, 80, 164), secondary = Color(204, 194, 220),
            onSecondary = Color(51, 45, 65), secondaryContainer = Color(74, 68, 88),
            onSecondaryContainer = Color(232, 222, 248), tertiary = Color(239, 184, 200),
            onTertiary = Color(73, 37, 50), tertiaryContainer = Color(99, 59, 72),
            onTertiaryContainer = Color(255, 216, 228), background = Color(20, 18, 24),
            onBackground = Color(230, 224, 233), surface = Color(20, 18, 24),
            onSurface = Color(230, 224, 233), surfaceVariant = Color(73, 69, 79),
            onSurfaceVariant = Color(202, 196, 208), surfaceTint = Color(208, 188, 255),
            inverseSurface = Color(230, 224, 233), inverseOnSurface = Color(50, 47, 53),
            error = Color(242, 184, 181), onError = Color(96, 20, 16),
            errorContainer = Color(140, 29, 24), onErrorContainer = Color(249, 222, 220),
            outline = Color(147, 143, 153), outlineVariant = Color(73, 69, 79),
            scrim = Color(0, 0, 0), surfaceBright = Color(59, 56, 62),
            surfaceContainer = Color(33, 31, 38), surfaceContainerHigh = Color(43, 41, 48),
            surfaceContainerHighest = Color(54, 52, 59), surfaceContainerLow = Color(29, 27, 32),
            surfaceContainerLowest = Color(15, 13, 19), surfaceDim = Color(20, 18, 24),
            primaryFixed = Color(234, 221, 255), primaryFixedDim = Color(208, 188, 255),
            onPrimaryFixed = Color(33, 0, 93), onPrimaryFixedVariant = Color(79, 55, 139),
            secondaryFixed = Color(232, 222, 248), secondaryFixedDim = Color(204, 194, 220),
            onSecondaryFixed = Color(29, 25, 43), onSecondaryFixedVariant = Color(74, 68, 88),
            tertiaryFixed = Color(255, 216, 228), tertiaryFixedDim = Color(239, 184, 200),
            onTertiaryFixed = Color(49, 17, 29), onTertiaryFixedVariant = Color(99, 59, 72),
        )
    } else {
        lightColorScheme()
    }
    // primary and acentoActual both read the animated state, not acento. The primary color
    // and the container mix therefore follow the animation on every frame.
    val acentoActual = animado
    // mezcla is the accent's share of primaryContainer. At 0 the container would be plain Papel,
    // and at 1 it would be the animated accent itself.
    val mezcla = if (oscuro) 0.35F else 0.22F
    // Contenedor primario: mezcla del papel con el acento.
    // Keeps the lerp factor within 0..1 so the mix never overshoots either endpoint.
    // Mixes in Oklab, then converts back to the accent's color space. With mezcla 0.22 in
    // light mode, each component is 78% paper and 22% accent. Dark mode uses 35% accent.
    val primaryContainer = lerp(Papel, acentoActual, mezcla)
    // Only the fields read from base from here on reach the final scheme. Editing base's
    // primary, secondary, surface or outline values has no effect. In dark mode
    // surfaceTint comes from darkPrimary, which base receives in its surfaceTint position.
    MaterialTheme(
        colorScheme = ColorScheme(
            primary = animado, onPrimary = Color.White,
            primaryContainer = primaryContainer, onPrimaryContainer = Tinta,
            inversePrimary = base.inversePrimary, secondary = Tinta, onSecondary = Papel,
            secondaryContainer = Tinta, onSecondaryContainer = Papel,
            tertiary = Ambar, onTertiary = Led,
            tertiaryContainer = base.tertiaryContainer, onTertiaryContainer = base.onTertiaryContainer,
            background = Papel, onBackground = Tinta, surface = Papel, onSurface = Tinta,
            surfaceVariant = Papel2, onSurfaceVariant = Gris, surfaceTint = base.surfaceTint,
            inverseSurface = Tinta, inverseOnSurface = Papel,
            error = Color(if (oscuro) 0xFFF2B8B5 else 0xFFB3261E),
            onError = Color(if (oscuro) 0xFF601410 else 0xFFFFFFFF),
            errorContainer = base.errorContainer, onErrorContainer = base.onErrorContainer,
            outline = Tinta, outlineVariant = Raya, scrim = base.scrim,
            surfaceBright = base.surfaceBright, surfaceDim = base.surfaceDim,
            surfaceContainer = Papel2,
            // These container steps have no pair of their own, so the mode is chosen inline from
            // oscuro instead of from LocalOscuro.
            surfaceContainerHigh = Color(if (oscuro) 0xFF26241F else 0xFFE4DCCC),
            surfaceContainerHighest = Color(if (oscuro) 0xFF2F2C26 else 0xFFDCD3C1),
            surfaceContainerLow = Color(if (oscuro) 0xFF1B1A17 else 0xFFEFE9DE),
            surfaceContainerLowest = Color(if (oscuro) 0xFF100F0D else 0xFFF8F4EC),
            primaryFixed = base.primaryFixed, primaryFixedDim = base.primaryFixedDim,
            onPrimaryFixed = base.onPrimaryFixed, onPrimaryFixedVariant = base.onPrimaryFixedVariant,
            secondaryFixed = base.secondaryFixed, secondaryFixedDim = base.secondaryFixedDim,
            onSecondaryFixed = base.onSecondaryFixed, onSecondaryFixedVariant = base.onSecondaryFixedVariant,
            tertiaryFixed = base.tertiaryFixed, tertiaryFixedDim = base.tertiaryFixedDim,
            onTertiaryFixed = base.onTertiaryFixed, onTertiaryFixedVariant = base.onTertiaryFixedVariant,
        ),
        shapes = MaterialTheme.shapes,
        content = contenido,
    )
}

/**
 * Entry point. Decides dark or light from the configuration and makes that choice visible
 * through LocalOscuro to everything composed inside.
 */
@Composable
fun TemaParadar(acento: Color, contenido: @Composable () -> Unit) {
    // Only the night bits of uiMode count. UI_MODE_NIGHT_YES gives dark, and any other
    // value, including undefined, gives light.
    val uiMode = LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK
    // esOscuro feeds both LocalOscuro and Esquema's oscuro parameter, which picks the base scheme,
    // the inline container steps and the error colors. Taking both from one value keeps the paired
    // colors and the inline colors in the same mode.
    val esOscuro = uiMode == Configuration.UI_MODE_NIGHT_YES
    // Esquema runs inside the provided lambda so that its Papel, Tinta, Gris,
    // Raya and Papel2 reads see esOscuro rather than whatever LocalOscuro holds
    // outside. Calling Esquema before this provide would mix the palette with the wrong
    // mode.
    CompositionLocalProvider(LocalOscuro provides esOscuro) {
        // contenido reaches MaterialTheme inside Esquema, so it composes under both the provided
        // LocalOscuro and the built scheme.
        Esquema(acento, esOscuro, contenido)
    }
}
