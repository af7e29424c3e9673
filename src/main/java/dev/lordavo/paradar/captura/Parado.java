/*
 * Mutable record held by Viaje through getParado/setParado: id and ini are fixed at construction,
 * while time, position and the fuera counter change through setters.
 */
package dev.lordavo.paradar.captura;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Parado {
    public static final int $stable = 8;
    private final int id;
    private final long ini;
    private double lat;
    private double lon;
    private long time;
    private int fuera;

    /**
     * Default-argument constructor: mask bit 16 replaces fuera with 0 and bit 32 replaces ini with
     * time, so mask 48 with time 1000 gives fuera 0 and ini 1000 whatever was passed.
     */
    public Parado(int id, long time, double lat, double lon, int fuera, long ini, int mask, DefaultConstructorMarker marker) {
        this(id, time, lat, lon, (mask & 16) != 0 ? 0 : fuera, (mask & 32) != 0 ? time : ini);
    }

    public final int getId() {
        return this.id;
    }

    public final long getT() {
        return this.time;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    public final int getFuera() {
        return this.fuera;
    }

    public final long getIni() {
        return this.ini;
    }

    public final void setT(long time) {
        this.time = time;
    }

    public final void setLat(double lat) {
        this.lat = lat;
    }

    public final void setLon(double lon) {
        this.lon = lon;
    }

    public final void setFuera(int fuera) {
        this.fuera = fuera;
    }

    public Parado(int id, long time, double lat, double lon, int fuera, long ini) {
        this.id = id;
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.fuera = fuera;
        this.ini = ini;
    }
}
