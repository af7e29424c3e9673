package dev.lordavo.paradar.ui;

import unnamed.ak1;
import unnamed.bs;
import unnamed.bt;
import unnamed.fy;
import unnamed.je0;
import unnamed.km0;
import unnamed.l02;
import unnamed.lc0;
import unnamed.lw0;
import unnamed.nw0;
import unnamed.ob;
import unnamed.oe0;
import unnamed.rz1;
import unnamed.vd0;
import unnamed.wd0;
import unnamed.wh0;
import unnamed.xd0;
import unnamed.yx0;
import unnamed.z42;

/** Lambdas componibles de App.kt guardadas como instancias únicas. */
public final class ComposableSingletons$AppKt {
	/**
	 * Each field is built once at class load and returned by its getter, so callers always get the
	 * same instance. The first constructor argument equals the number in the getter name, with a
	 * leading _ for negative values; change both together.
	 */
	public static final ComposableSingletons$AppKt INSTANCE = new ComposableSingletons$AppKt();
	private static wd0 botonVolverIntentar = new bs(-1006659850, false,
		(wd0) (scope, composer, changed) -> getBotonVolverIntentar$lambda$31((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonOtraVez = new bs(1276741296, false,
		(wd0) (scope, composer, changed) -> getBotonOtraVez$lambda$5((ak1) scope, (bt) composer, (Integer) changed));
	private static vd0 botonAtras = new bs(-1498770561, false,
		(vd0) (composer, changed) -> getBotonAtras$lambda$19((bt) composer, (Integer) changed));
	private static wd0 botonReintentar = new bs(1707581675, false,
		(wd0) (scope, composer, changed) -> getBotonReintentar$lambda$3((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonTerminarViaje = new bs(-1598930231, false,
		(wd0) (scope, composer, changed) -> getBotonTerminarViaje$lambda$13((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonTerminar = new bs(2112063547, false,
		(wd0) (scope, composer, changed) -> getBotonTerminar$lambda$11((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonSeguir = new bs(1677557949, false,
		(wd0) (scope, composer, changed) -> getBotonSeguir$lambda$9((ak1) scope, (bt) composer, (Integer) changed));
	private static vd0 dialogoTerminarViaje = new bs(1262418562, false,
		(vd0) (composer, changed) -> getDialogoTerminarViaje$lambda$15((bt) composer, (Integer) changed));
	private static vd0 avisoDejarDeCompartir = new bs(-1102317885, false,
		(vd0) (composer, changed) -> getAvisoDejarDeCompartir$lambda$17((bt) composer, (Integer) changed));
	private static xd0 mostrarTextoTema = new bs(271007486, false,
		(xd0) (scope, text, composer, changed) -> getMostrarTextoTema$lambda$23((ob) scope, (String) text, (bt) composer,
			(Integer) changed));
	private static wd0 botonDeshacer = new bs(1380712501, false,
		(wd0) (scope, composer, changed) -> getBotonDeshacer$lambda$7((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonGuardarCorreccion = new bs(-1362765774, false,
		(wd0) (scope, composer, changed) -> getBotonGuardarCorreccion$lambda$25((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonMenos = new bs(-2134346524, false,
		(wd0) (scope, composer, changed) -> getBotonMenos$lambda$33((ak1) scope, (bt) composer, (Integer) changed));
	private static wd0 botonMas = new bs(626354587, false,
		(wd0) (scope, composer, changed) -> getBotonMas$lambda$35((ak1) scope, (bt) composer, (Integer) changed));

	/**
	 * The getter name carries the key of the returned field: -1006659850 becomes _1006659850.
	 */
	public final wd0 getLambda$_1006659850$app() {
		return botonVolverIntentar;
	}

	public final wd0 getLambda$1276741296$app() {
		return botonOtraVez;
	}

	public final vd0 getLambda$_1498770561$app() {
		return botonAtras;
	}

	public final wd0 getLambda$1707581675$app() {
		return botonReintentar;
	}

	public final wd0 getLambda$_1598930231$app() {
		return botonTerminarViaje;
	}

	public final wd0 getLambda$2112063547$app() {
		return botonTerminar;
	}

	public final wd0 getLambda$1677557949$app() {
		return botonSeguir;
	}

	public final vd0 getLambda$1262418562$app() {
		return dialogoTerminarViaje;
	}

	public final vd0 getLambda$_1102317885$app() {
		return avisoDejarDeCompartir;
	}

	public final xd0 getLambda$271007486$app() {
		return mostrarTextoTema;
	}

	public final wd0 getLambda$1380712501$app() {
		return botonDeshacer;
	}

	public final wd0 getLambda$_1362765774$app() {
		return botonGuardarCorreccion;
	}

	public final wd0 getLambda$_2134346524$app() {
		return botonMenos;
	}

	public final wd0 getLambda$626354587$app() {
		return botonMas;
	}

	/**
	 * Lambdas that receive a button scope test $changed with mask 17 against 16. When the test
	 * fails, composer.Q() is called and no text call is made.
	 */
	private static final z42 getBotonTerminarViaje$lambda$13(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			l02 estilo = ((lw0) composer.j(nw0.b)).b.h;
			// Passes the theme ink colour and a style, so its trailing int arguments differ from
			// the plain buttons. Copy them only together with the argument list.
			rz1.b("Terminar viaje", null, TemaKt.getTinta(composer, 0), 0L,
				lc0.n, 0L, null, 0L, 0, false, 0, 0, estilo, composer, 1572870, 0, 131002);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getDialogoTerminarViaje$lambda$15(bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		// This lambda takes no scope, so the mask is 3 against 2. Keep the mask that matches the
		// parameter list when copying a lambda.
		if (composer.N($changed & 1, ($changed & 3) != 2)) {
			rz1.b("¿Terminar el viaje?", null, 0L, 0L, null, 0L,
				null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getAvisoDejarDeCompartir$lambda$17(bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 3) != 2)) {
			rz1.b("Se deja de compartir la posición. Lo que quede en cola se enviará igualmente.",
				null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0,
				null, composer, 6, 0, 262142);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	/**
	 * Unlike the rest, this lambda has no $changed test and always calls rz1.b with the text it
	 * receives. It forwards $changed shifted right by 3 and masked with 14, combined with fixed
	 * flags.
	 */
	private static final z42 getMostrarTextoTema$lambda$23(ob $this$Text, String it, bt $composer, int $changed) {
		rz1.b(it, km0.G(yx0.g, 0.0F, 2.0F, 0.0F, 0.0F, 13),
			TemaKt.getAmbar(), je0.s(26), lc0.n, 0L, null,
			je0.s(28), 0, false, 0, 0, null, $composer, $changed >> 3 & 14 | 1597872,
			48, 260008);
		return z42.a;
	}

	private static final z42 getBotonReintentar$lambda$3(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("Reintentar", null, 0L, 0L, lc0.l, 0L, null, 0L, 0,
				false, 0, 0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonOtraVez$lambda$5(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("Otra vez", null, 0L, 0L, lc0.l, 0L, null, 0L, 0,
				false, 0, 0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonDeshacer$lambda$7(ak1 $this$TextButton, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			// Takes the amber theme colour, so its trailing int arguments differ from "Seguir".
			rz1.b("Deshacer", null, TemaKt.getAmbar(), 0L, lc0.n, 0L,
				null, 0L, 0, false, 0, 0, null, composer, 1573254, 0, 262074);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonVolverIntentar$lambda$31(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("Volver a intentarlo", null, 0L, 0L, lc0.l, 0L,
				null, 0L, 0, false, 0, 0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonTerminar$lambda$11(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("Terminar", null, 0L, 0L, lc0.l, 0L, null, 0L, 0,
				false, 0, 0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonSeguir$lambda$9(ak1 $this$TextButton, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("Seguir", null, 0L, 0L, null, 0L, null, 0L, 0,
				false, 0, 0, null, composer, 6, 0, 262142);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonGuardarCorreccion$lambda$25(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			l02 estilo = ((lw0) composer.j(nw0.b)).b.h;
			rz1.b("Guardar corrección", null, 0L, 0L, lc0.n, 0L,
				null, 0L, 0, false, 0, 0, estilo, composer, 1572870, 0, 131006);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonMas$lambda$35(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			rz1.b("+1", null, 0L, 0L, lc0.n, 0L, null, 0L, 0, false, 0,
				0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonAtras$lambda$19(bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 3) != 2)) {
			// The only lambda here that calls wh0.a instead of rz1.b. Its colour comes from the
			// theme ink.
			wh0.a(fy.o(), "Atrás", null, TemaKt.getTinta(composer, 0), composer, 48, 4);
		} else {
			composer.Q();
		}

		return z42.a;
	}

	private static final z42 getBotonMenos$lambda$33(ak1 $this$Button, bt $composer, int $changed) {
		oe0 composer = (oe0) $composer;
		if (composer.N($changed & 1, ($changed & 17) != 16)) {
			// The label uses the Unicode minus sign, not an ASCII hyphen, so a search for "-1"
			// will not find it.
			rz1.b("−1", null, 0L, 0L, lc0.n, 0L, null, 0L, 0, false, 0,
				0, null, composer, 1572870, 0, 262078);
		} else {
			composer.Q();
		}

		return z42.a;
	}
}
