package dev.lordavo.paradar.ui;

import android.content.res.Configuration;
import android.graphics.Color;

import unnamed.AndroidLocals;
import unnamed.Animations;
import unnamed.ChangedFlags;
import unnamed.ColorFactory;
import unnamed.ColorScheme;
import unnamed.ColorSchemes;
import unnamed.ColorSpace;
import unnamed.ColorSpaces;
import unnamed.ColorSpec;
import unnamed.ComposableLambdas;
import unnamed.Composer;
import unnamed.ComposerImpl;
import unnamed.CompositionLocal;
import unnamed.ContentSlot;
import unnamed.Failure;
import unnamed.FloatMath;
import unnamed.LocalProviders;
import unnamed.MaterialThemes;
import unnamed.Pair;
import unnamed.RecomposeScope;
import unnamed.State;
import unnamed.StaticLocal;
import unnamed.ThemeContentUpdate;
import unnamed.ThemeDefaults;
import unnamed.Unit;
import unnamed.ValueProvider;

/**
 * Theme colors for this app. Most come as light/dark pairs resolved through LocalOscuro, and
 * Esquema combines them with an accent into a full Material color scheme.
 */
public final class TemaKt {

    // El CompositionLocal que dice si estamos en modo oscuro o claro.
    private static final CompositionLocal LocalOscuro;

    // Pares de colores: primero = claro, segundo = oscuro.
    private static final Pair cPapel;
    private static final Pair cPapel2;
    private static final Pair cRaya;
    private static final Pair cTinta;
    private static final Pair cGris;

    /**
     * Led, Ambar and Rojo are the same in both modes.
     */
    private static final long Led;
    private static final long Ambar;
    private static final long Rojo;

    static {
        ValueProvider defecto = new ValueProvider((byte) 21);
        LocalOscuro = new StaticLocal(defecto, (byte) 1);
        cPapel = par(4294176484L, 4279571474L);
        cPapel2 = par(4293649622L, 4280163353L);
        cRaya = par(4292267453L, 4282005039L);
        cTinta = par(4280032025L, 4293781208L);
        cGris = par(4285491808L, 4288912527L);
        Led = ColorFactory.fromArgbLong(4279505680L);
        Ambar = ColorFactory.fromArgbLong(4294947391L);
        Rojo = ColorFactory.fromArgbLong(4292101148L);
    }

    /**
     * Builds the Material color scheme from an accent color and the mode, then shows contenido
     * under MaterialTheme with ThemeDefaults.shapes.
     */
    private static final void Esquema_3J_VO9M(long acento, boolean oscuro, ContentSlot contenido, Composer $composer, int $changed) {
        int $dirty = $changed;
        ComposerImpl $composer2 = (ComposerImpl) $composer;
        $composer2.startRestartGroup(-208568018);
        // An argument whose field is zero reports no change information, so it is compared here.
        // The changed code is 4, 32 or 256, and the unchanged code is 2, 16 or 128.
        if (($changed & 6) == 0) {
            $dirty = ($composer2.changed(acento) ? 4 : 2) | $changed;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer2.changed(oscuro) ? 32 : 16;
        }
        if (($changed & 384) == 0) {
            $dirty |= $composer2.changedInstance(contenido) ? 256 : 128;
        }
        // Runs the body unless bit 1 is clear and every argument reports the "unchanged" code. 147
        // is 1 + 2 + 16 + 128, and 146 is 2 + 16 + 128, so the body is skipped only when acento,
        // oscuro and contenido all carry their low code (2, 16 and 128).
        if ($composer2.shouldExecute($dirty & 1, ($dirty & 147) != 146)) {
            // Animamos el color del acento cuando cambia.
            State animado = Animations.animateColorAsState(acento, null, $composer2, $dirty & 14 | 384, 10);
            // base only supplies the roles this theme does not derive from the accent or from the
            // paper and ink pairs.
            ColorScheme base;
            if (oscuro) {
                StaticLocal esquemaLocal = ColorSchemes.localColorScheme;
                long darkPrimary = ColorFactory.fromRgb(208, 188, 255);
                long darkOnPrimary = ColorFactory.fromRgb(56, 30, 114);
                long darkPrimaryContainer = ColorFactory.fromRgb(79, 55, 139);
                long darkOnPrimaryContainer = ColorFactory.fromRgb(234, 221, 255);
                long darkInversePrimary = ColorFactory.fromRgb(103, 80, 164);
                long darkSecondary = ColorFactory.fromRgb(204, 194, 220);
                long darkOnSecondary = ColorFactory.fromRgb(51, 45, 65);
                long darkSecondaryContainer = ColorFactory.fromRgb(74, 68, 88);
                long darkOnSecondaryContainer = ColorFactory.fromRgb(232, 222, 248);
                long darkTertiary = ColorFactory.fromRgb(239, 184, 200);
                long darkOnTertiary = ColorFactory.fromRgb(73, 37, 50);
                long darkTertiaryContainer = ColorFactory.fromRgb(99, 59, 72);
                long darkOnTertiaryContainer = ColorFactory.fromRgb(255, 216, 228);
                long darkBackground = ColorFactory.fromRgb(20, 18, 24);
                long darkOnBackground = ColorFactory.fromRgb(230, 224, 233);
                long darkSurface = ColorFactory.fromRgb(20, 18, 24);
                long darkOnSurface = ColorFactory.fromRgb(230, 224, 233);
                long darkSurfaceVariant = ColorFactory.fromRgb(73, 69, 79);
                long darkOnSurfaceVariant = ColorFactory.fromRgb(202, 196, 208);
                long darkInverseSurface = ColorFactory.fromRgb(230, 224, 233);
                long darkInverseOnSurface = ColorFactory.fromRgb(50, 47, 53);
                long darkError = ColorFactory.fromRgb(242, 184, 181);
                long darkOnError = ColorFactory.fromRgb(96, 20, 16);
                long darkErrorContainer = ColorFactory.fromRgb(140, 29, 24);
                long darkOnErrorContainer = ColorFactory.fromRgb(249, 222, 220);
                long darkOutline = ColorFactory.fromRgb(147, 143, 153);
                long darkOutlineVariant = ColorFactory.fromRgb(73, 69, 79);
                long darkScrim = ColorFactory.fromRgb(0, 0, 0);
                long darkSurfaceBright = ColorFactory.fromRgb(59, 56, 62);
                long darkSurfaceContainer = ColorFactory.fromRgb(33, 31, 38);
                long darkSurfaceContainerHigh = ColorFactory.fromRgb(43, 41, 48);
                long darkSurfaceContainerHighest = ColorFactory.fromRgb(54, 52, 59);
                long darkSurfaceContainerLow = ColorFactory.fromRgb(29, 27, 32);
                long darkSurfaceContainerLowest = ColorFactory.fromRgb(15, 13, 19);
                long darkSurfaceDim = ColorFactory.fromRgb(20, 18, 24);
                long darkPrimaryFixed = ColorFactory.fromRgb(234, 221, 255);
                long darkPrimaryFixedDim = ColorFactory.fromRgb(208, 188, 255);
                long darkOnPrimaryFixed = ColorFactory.fromRgb(33, 0, 93);
                long darkOnPrimaryFixedVariant = ColorFactory.fromRgb(79, 55, 139);
                long darkSecondaryFixed = ColorFactory.fromRgb(232, 222, 248);
                long darkSecondaryFixedDim = ColorFactory.fromRgb(204, 194, 220);
                long darkOnSecondaryFixed = ColorFactory.fromRgb(29, 25, 43);
                long darkOnSecondaryFixedVariant = ColorFactory.fromRgb(74, 68, 88);
                long darkTertiaryFixed = ColorFactory.fromRgb(255, 216, 228);
                long darkTertiaryFixedDim = ColorFactory.fromRgb(239, 184, 200);
                long darkOnTertiaryFixed = ColorFactory.fromRgb(49, 17, 29);
                long darkOnTertiaryFixedVariant = ColorFactory.fromRgb(99, 59, 72);
                base = new ColorScheme(darkPrimary, darkOnPrimary, darkPrimaryContainer, darkOnPrimaryContainer,
                        darkInversePrimary, darkSecondary, darkOnSecondary, darkSecondaryContainer,
                        darkOnSecondaryContainer, darkTertiary, darkOnTertiary, darkTertiaryContainer,
                        darkOnTertiaryContainer, darkBackground, darkOnBackground, darkSurface, darkOnSurface,
                        darkSurfaceVariant, darkOnSurfaceVariant, darkPrimary, darkInverseSurface,
                        darkInverseOnSurface, darkError, darkOnError, darkErrorContainer, darkOnErrorContainer,
                        darkOutline, darkOutlineVariant, darkScrim, darkSurfaceBright, darkSurfaceDim,
                        darkSurfaceContainer, darkSurfaceContainerHigh, darkSurfaceContainerHighest,
                        darkSurfaceContainerLow, darkSurfaceContainerLowest, darkPrimaryFixed, darkPrimaryFixedDim,
                        darkOnPrimaryFixed, darkOnPrimaryFixedVariant, darkSecondaryFixed, darkSecondaryFixedDim,
                        darkOnSecondaryFixed, darkOnSecondaryFixedVariant, darkTertiaryFixed, darkTertiaryFixedDim,
                        darkOnTertiaryFixed, darkOnTertiaryFixedVariant);
            } else {
                base = ColorSchemes.lightColorScheme(0L, 0L, 0L, 0L, -1);
            }
            // primary and acentoActual both read the animated state, not acento. The primary color
            // and the container mix therefore follow the animation on every frame.
            long primary = Esquema_3J_VO9M$lambda$0(animado);
            long onPrimary = ColorSpec.contentColor;
            long papel = getPapel($composer2, 0);
            long acentoActual = Esquema_3J_VO9M$lambda$0(animado);
            float mezcla;
            if (oscuro) {
                mezcla = 0.35F;
            } else {
                mezcla = 0.22F;
            }
            // Contenedor primario: mezcla del papel con el acento.
            ColorSpace espacio = ColorSpaces.oklab;
            long desde = ColorSpec.convert(papel, espacio);
            long hasta = ColorSpec.convert(acentoActual, espacio);
            float alfaDesde = ColorSpec.alpha(desde);
            float rojoDesde = ColorSpec.red(desde);
            float verdeDesde = ColorSpec.green(desde);
            float azulDesde = ColorSpec.blue(desde);
            float alfaHasta = ColorSpec.alpha(hasta);
            float rojoHasta = ColorSpec.red(hasta);
            float verdeHasta = ColorSpec.green(hasta);
            float azulHasta = ColorSpec.blue(hasta);
            // Keeps the lerp factor within 0..1 so the mix never overshoots either endpoint.
            if (mezcla < 0.0F) {
                mezcla = 0.0F;
            }
            if (mezcla > 1.0F) {
                mezcla = 1.0F;
            }
            // Mixes in Oklab, then converts back to the accent's color space. With mezcla 0.22 in
            // light mode, each component is 78% paper and 22% accent. Dark mode uses 35% accent.
            long primaryContainer = ColorSpec.convert(ColorFactory.fromComponents(
                    FloatMath.lerp(rojoDesde, rojoHasta, mezcla),
                    FloatMath.lerp(verdeDesde, verdeHasta, mezcla),
                    FloatMath.lerp(azulDesde, azulHasta, mezcla),
                    FloatMath.lerp(alfaDesde, alfaHasta, mezcla), espacio), ColorSpec.colorSpace(acentoActual));
            long onPrimaryContainer = getTinta($composer2, 0);
            long secondary = getTinta($composer2, 0);
            long onSecondary = getPapel($composer2, 0);
            long secondaryContainer = getTinta($composer2, 0);
            long onSecondaryContainer = getPapel($composer2, 0);
            long tertiary = Ambar;
            long onTertiary = Led;
            long background = getPapel($composer2, 0);
            long onBackground = getTinta($composer2, 0);
            long surface = getPapel($composer2, 0);
            long onSurface = getTinta($composer2, 0);
            long onSurfaceVariant = getGris($composer2, 0);
            // These container steps have no pair of their own, so the mode is chosen inline from
            // oscuro instead of from LocalOscuro.
            long surfaceContainerLowest = ColorFactory.fromArgbLong(oscuro ? 4279242509L : 4294505708L);
            long surfaceContainerLow = ColorFactory.fromArgbLong(oscuro ? 4279966231L : 4293913054L);
            long surfaceContainer = getPapel2($composer2, 0);
            long surfaceContainerHigh = ColorFactory.fromArgbLong(oscuro ? 4280689695L : 4293188812L);
            long surfaceContainerHighest = ColorFactory.fromArgbLong(oscuro ? 4281281574L : 4292662209L);
            long surfaceVariant = getPapel2($composer2, 0);
            long inverseSurface = getTinta($composer2, 0);
            long inverseOnSurface = getPapel($composer2, 0);
            long outline = getTinta($composer2, 0);
            long outlineVariant = getRaya($composer2, 0);
            long error = ColorFactory.fromArgbLong(oscuro ? 4294097077L : 4289930782L);
            long onError = ColorFactory.fromArgbLong(oscuro ? 4284486672L : 4294967295L);
            // Only the fields read from base from here on reach the final scheme. Editing base's
            // primary, secondary, surface or outline values has no effect. In dark mode
            // surfaceTint comes from darkPrimary, which base receives in its surfaceTint position.
            long inversePrimary = base.inversePrimary;
            long tertiaryContainer = base.tertiaryContainer;
            long onTertiaryContainer = base.onTertiaryContainer;
            long surfaceTint = base.surfaceTint;
            long errorContainer = base.errorContainer;
            long onErrorContainer = base.onErrorContainer;
            long scrim = base.scrim;
            long surfaceBright = base.surfaceBright;
            long surfaceDim = base.surfaceDim;
            long primaryFixed = base.primaryFixed;
            long primaryFixedDim = base.primaryFixedDim;
            long onPrimaryFixed = base.onPrimaryFixed;
            long onPrimaryFixedVariant = base.onPrimaryFixedVariant;
            long secondaryFixed = base.secondaryFixed;
            long secondaryFixedDim = base.secondaryFixedDim;
            long onSecondaryFixed = base.onSecondaryFixed;
            long onSecondaryFixedVariant = base.onSecondaryFixedVariant;
            long tertiaryFixed = base.tertiaryFixed;
            long tertiaryFixedDim = base.tertiaryFixedDim;
            long onTertiaryFixed = base.onTertiaryFixed;
            long onTertiaryFixedVariant = base.onTertiaryFixedVariant;
            MaterialThemes.MaterialTheme(new ColorScheme(primary, onPrimary, primaryContainer, onPrimaryContainer,
                    inversePrimary, secondary, onSecondary, secondaryContainer, onSecondaryContainer, tertiary,
                    onTertiary, tertiaryContainer, onTertiaryContainer, background, onBackground, surface, onSurface,
                    surfaceVariant, onSurfaceVariant, surfaceTint, inverseSurface, inverseOnSurface, error, onError,
                    errorContainer, onErrorContainer, outline, outlineVariant, scrim, surfaceBright, surfaceDim,
                    surfaceContainer, surfaceContainerHigh, surfaceContainerHighest, surfaceContainerLow,
                    surfaceContainerLowest, primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant,
                    secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed,
                    tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant),
                    ThemeDefaults.shapes, contenido, $composer2, 0xe000 & $dirty << 6);
        } else {
            $composer2.skipToGroupEnd();
        }
        RecomposeScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            // Lets the composer rerun this group with the same arguments. The original $changed is
            // kept, not $dirty.
            endRestartGroup.block = (p1, p2) -> reiniciarEsquema(acento, oscuro, contenido, $changed, (Composer) p1, (Integer) p2);
        }
    }

    /**
     * Unwraps the animated ColorSpec to its packed long.
     */
    private static final long Esquema_3J_VO9M$lambda$0(State $this$value$iv) {
        return ((ColorSpec) $this$value$iv.getValue()).value;
    }

    private static final Unit Esquema_3J_VO9M$lambda$1(long acento, boolean oscuro, ContentSlot contenido, int $changed, Composer composer, int i) {
        // Re-entry with bit 1 set on top of the original flags.
        Esquema_3J_VO9M(acento, oscuro, contenido, composer, ChangedFlags.update($changed | 1));
        return Unit.INSTANCE;
    }

    private static final boolean LocalOscuro$lambda$0() {
        return false;
    }

    /**
     * Entry point. Decides dark or light from the configuration and makes that choice visible
     * through LocalOscuro to everything composed inside.
     */
    public static final void TemaParadar_Iv8Zu3U(long acento, ContentSlot contenido, Composer $composer, int $changed) {
        ComposerImpl $composer2 = (ComposerImpl) $composer;
        $composer2.startRestartGroup(850980827);
        int $dirty = $changed;
        if (($changed & 6) == 0) {
            $dirty |= $composer2.changed(acento) ? 4 : 2;
        }
        if (($changed & 48) == 0) {
            $dirty |= $composer2.changedInstance(contenido) ? 32 : 16;
        }
        // Same skip test with two arguments: 19 is 1 + 2 + 16, and 18 is 2 + 16.
        if ($composer2.shouldExecute($dirty & 1, ($dirty & 19) != 18)) {
            // Only the night bits of uiMode count. UI_MODE_NIGHT_YES gives dark, and any other
            // value, including undefined, gives light.
            int uiMode = ((Configuration) $composer2.consume(AndroidLocals.localConfiguration)).uiMode & Configuration.UI_MODE_NIGHT_MASK;
            final boolean esOscuro = uiMode == Configuration.UI_MODE_NIGHT_YES;
            // Esquema runs inside the provided lambda so that its getPapel, getTinta, getGris,
            // getRaya and getPapel2 calls read esOscuro rather than whatever LocalOscuro holds
            // outside. Calling Esquema before this provide would mix the palette with the wrong
            // mode.
            LocalProviders.provide(LocalOscuro.provides(esOscuro),
                    ComposableLambdas.rememberComposableLambda(-1125968741,
                    (ContentSlot) (p1, p2) -> contenidoTemaParadar(acento, esOscuro, contenido, (Composer) p1, (Integer) p2), $composer2), $composer2, 56);
        } else {
            $composer2.skipToGroupEnd();
        }
        RecomposeScope endRestartGroup = $composer2.endRestartGroup();
        if (endRestartGroup != null) {
            // On recomposition the scope receives acento, contenido and the original $changed
            // again. The mode is read anew from the configuration each time.
            endRestartGroup.block = new ThemeContentUpdate(acento, contenido, $changed);
        }
    }

    private static final Unit TemaParadar_Iv8Zu3U$lambda$0(long acento, boolean esOscuro, ContentSlot contenido, Composer $composer3, int $changed2) {
        // Runs unless the flags are exactly 2. Esquema receives 0 so that it compares all three
        // arguments itself.
        boolean ejecutar = ($changed2 & 3) != 2;
        int bajo = $changed2 & 1;
        ComposerImpl composerImpl = (ComposerImpl) $composer3;
        if (composerImpl.shouldExecute(bajo, ejecutar)) {
            Esquema_3J_VO9M(acento, esOscuro, contenido, composerImpl, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    private static final Unit TemaParadar_Iv8Zu3U$lambda$1(long acento, ContentSlot contenido, int $changed, Composer composer, int i) {
        TemaParadar_Iv8Zu3U(acento, contenido, composer, ChangedFlags.update($changed | 1));
        return Unit.INSTANCE;
    }

    public static Unit contenidoTemaParadar(long acento, boolean esOscuro, ContentSlot contenido, Composer composer, int changed) {
        return TemaParadar_Iv8Zu3U$lambda$0(acento, esOscuro, contenido, composer, changed);
    }

    /**
     * Always returns false.
     */
    public static boolean oscuroPorDefecto() {
        return LocalOscuro$lambda$0();
    }

    public static Unit reiniciarTemaParadar(long acento, ContentSlot contenido, int $changed, Composer composer, int i) {
        return TemaParadar_Iv8Zu3U$lambda$1(acento, contenido, $changed, composer, i);
    }

    // Si el texto no es un color válido, se usa el rojo.
    public static final long color(String hex) {
        Object resultado;
        try {
            long leido = ColorFactory.fromArgb(Color.parseColor(hex));
            resultado = new ColorSpec(leido);
        } catch (Throwable t) {
            resultado = new Failure(t);
        }
        long rojo = Rojo;
        ColorSpec porDefecto = new ColorSpec(rojo);
        // A Failure can only come from the catch above, so every other path holds the ColorSpec
        // built from the parsed value.
        return ((ColorSpec) (resultado instanceof Failure ? porDefecto : resultado)).value;
    }

    public static Unit reiniciarEsquema(long acento, boolean oscuro, ContentSlot contenido, int $changed, Composer composer, int i) {
        return Esquema_3J_VO9M$lambda$1(acento, oscuro, contenido, $changed, composer, i);
    }

    public static final long getAmbar() {
        return Ambar;
    }

    /**
     * $changed is unused. The mode comes from LocalOscuro at the call site, so the result depends
     * on where in the tree this is called. The cast unboxes, so a null value would throw.
     */
    public static final long getGris(Composer $composer, int $changed) {
        Pair cGris = TemaKt.cGris;
        CompositionLocal local = LocalOscuro;
        return pick(cGris, (Boolean) ((ComposerImpl) $composer).consume(local));
    }

    public static final long getLed() {
        return Led;
    }

    public static final CompositionLocal getLocalOscuro() {
        return LocalOscuro;
    }

    /**
     * Same rule as getGris, using the cPapel pair.
     */
    public static final long getPapel(Composer $composer, int $changed) {
        Pair cPapel = TemaKt.cPapel;
        CompositionLocal local = LocalOscuro;
        return pick(cPapel, (Boolean) ((ComposerImpl) $composer).consume(local));
    }

    /**
     * Same rule as getGris, using the cPapel2 pair.
     */
    public static final long getPapel2(Composer $composer, int $changed) {
        Pair cPapel2 = TemaKt.cPapel2;
        CompositionLocal local = LocalOscuro;
        return pick(cPapel2, (Boolean) ((ComposerImpl) $composer).consume(local));
    }

    /**
     * Same rule as getGris, using the cRaya pair.
     */
    public static final long getRaya(Composer $composer, int $changed) {
        Pair cRaya = TemaKt.cRaya;
        CompositionLocal local = LocalOscuro;
        return pick(cRaya, (Boolean) ((ComposerImpl) $composer).consume(local));
    }

    public static final long getRojo() {
        return Rojo;
    }

    /**
     * Same rule as getGris, using the cTinta pair.
     */
    public static final long getTinta(Composer $composer, int $changed) {
        Pair cTinta = TemaKt.cTinta;
        CompositionLocal local = LocalOscuro;
        return pick(cTinta, (Boolean) ((ComposerImpl) $composer).consume(local));
    }

    /**
     * Packs the light color first and the dark color second. pick relies on this order.
     */
    private static final Pair par(long claro, long oscuro) {
        long argbClaro = ColorFactory.fromArgbLong(claro);
        ColorSpec colorClaro = new ColorSpec(argbClaro);
        long argbOscuro = ColorFactory.fromArgbLong(oscuro);
        ColorSpec colorOscuro = new ColorSpec(argbOscuro);
        return new Pair(colorClaro, colorOscuro);
    }

    /**
     * true selects second (dark) and false selects first (light).
     */
    private static final long pick(Pair par, boolean esOscuro) {
        return ((ColorSpec) (esOscuro ? par.second : par.first)).value;
    }
}
