/*
 * Immutable value holding an interval from ini to fin, a latitude/longitude position and a
 * distance read through getD. Viaje keeps these in its mejor map and writes each into JSON under
 * ini, fin, lat, lon and d.
 */
package dev.lordavo.paradar.captura;

public final class Detencion {
    public static final int $stable = 0;
    private final double distance;
    private final long fin;
    private final long ini;
    private final double lat;
    private final double lon;

    public Detencion(long ini, long fin, double lat, double lon, double distance) {
        this.ini = ini;
        this.fin = fin;
        this.lat = lat;
        this.lon = lon;
        this.distance = distance;
    }

    public final long getIni() {
        return this.ini;
    }

    public final long getFin() {
        return this.fin;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    public final double getD() {
        return this.distance;
    }
}
