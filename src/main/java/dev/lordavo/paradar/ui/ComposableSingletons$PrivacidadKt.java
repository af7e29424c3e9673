package dev.lordavo.paradar.ui;

import unnamed.ak1;
import unnamed.bs;
import unnamed.bt;
import unnamed.lc0;
import unnamed.oe0;
import unnamed.rz1;
import unnamed.wd0;
import unnamed.z42;

/**
 * Same pattern as the App singletons: one instance per button, built at class load. Each key
 * matches its getter suffix, with negative keys written with _.
 */
public final class ComposableSingletons$PrivacidadKt {
    public static final ComposableSingletons$PrivacidadKt INSTANCE = new ComposableSingletons$PrivacidadKt();
    /**
     * Field order does not follow the lambda numbering. A getter is tied to its key, not to its
     * position.
     */
    private static wd0 botonBorrarUltimoViaje = new bs(-900836501, false,
        (wd0) (scope, composer, changed) -> getBotonBorrarUltimoViaje$lambda$1((ak1) scope, (bt) composer, (Integer) changed));
    private static wd0 botonBorrarDatos = new bs(1383630157, false,
        (wd0) (scope, composer, changed) -> getBotonBorrarDatos$lambda$3((ak1) scope, (bt) composer, (Integer) changed));
    private static wd0 botonPoliticaCompleta = new bs(1627167020, false,
        (wd0) (scope, composer, changed) -> getBotonPoliticaCompleta$lambda$5((ak1) scope, (bt) composer, (Integer) changed));
    private static wd0 botonEscribirRgpd = new bs(1870703883, false,
        (wd0) (scope, composer, changed) -> getBotonEscribirRgpd$lambda$7((ak1) scope, (bt) composer, (Integer) changed));

    public final wd0 getLambda$_900836501$app() {
        return botonBorrarUltimoViaje;
    }

    public final wd0 getLambda$1383630157$app() {
        return botonBorrarDatos;
    }

    public final wd0 getLambda$1627167020$app() {
        return botonPoliticaCompleta;
    }

    public final wd0 getLambda$1870703883$app() {
        return botonEscribirRgpd;
    }

    /**
     * All four lambdas receive a button scope, so $changed is tested with mask 17 against 16. When
     * the test fails, composer.Q() runs and no text is emitted.
     */
    private static final z42 getBotonBorrarDatos$lambda$3(ak1 $this$Button, bt $composer, int $changed) {
        oe0 composer = (oe0) $composer;
        if (composer.N($changed & 1, ($changed & 17) != 16)) {
            // This label refers to data on this phone, while the last-trip button refers to the
            // server. Keep the two labels distinct.
            rz1.b("Borrar los datos de este móvil", null, 0L, 0L, lc0.l, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
        } else {
            composer.Q();
        }

        return z42.a;
    }

    private static final z42 getBotonPoliticaCompleta$lambda$5(ak1 $this$Button, bt $composer, int $changed) {
        oe0 composer = (oe0) $composer;
        if (composer.N($changed & 1, ($changed & 17) != 16)) {
            rz1.b("Política completa", null, 0L, 0L, lc0.l, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
        } else {
            composer.Q();
        }

        return z42.a;
    }

    private static final z42 getBotonEscribirRgpd$lambda$7(ak1 $this$Button, bt $composer, int $changed) {
        oe0 composer = (oe0) $composer;
        if (composer.N($changed & 1, ($changed & 17) != 16)) {
            rz1.b("Escribir a rgpd@correo.example", null, 0L, 0L, lc0.l, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
        } else {
            composer.Q();
        }

        return z42.a;
    }

    private static final z42 getBotonBorrarUltimoViaje$lambda$1(ak1 $this$Button, bt $composer, int $changed) {
        oe0 composer = (oe0) $composer;
        if (composer.N($changed & 1, ($changed & 17) != 16)) {
            rz1.b("Borrar mi último viaje del servidor", null, 0L, 0L, lc0.l, 0L, null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
        } else {
            composer.Q();
        }

        return z42.a;
    }

}
