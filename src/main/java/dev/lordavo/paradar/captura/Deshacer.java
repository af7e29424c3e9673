/*
 * Immutable value holding a parada index, a tipo string, a previous index prevI and a timestamp
 * read through getT; the constructor throws NullPointerException if tipo is null.
 */
package dev.lordavo.paradar.captura;

public final class Deshacer {
    public static final int $stable = 0;
    private final int parada;
    private final String tipo;
    private final int prevI;
    private final long time;

    public Deshacer(int parada, String tipo, int prevI, long time) {
        tipo.getClass();
        this.parada = parada;
        this.tipo = tipo;
        this.prevI = prevI;
        this.time = time;
    }

    public final int getParada() {
        return this.parada;
    }

    public final String getTipo() {
        return this.tipo;
    }

    public final int getPrevI() {
        return this.prevI;
    }

    public final long getT() {
        return this.time;
    }
}
