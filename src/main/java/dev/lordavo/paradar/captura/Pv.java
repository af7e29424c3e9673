/*
 * One stop of a trip as held by Viaje: fixed identity and position data plus mutable state (the
 * fija flag, the pasada time, an ev map and a manual set). Viaje.json writes every field and
 * Viaje.Companion.desde rebuilds it, so a field added here needs handling in both.
 */
package dev.lordavo.paradar.captura;

import java.util.HashSet;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Pv {
    public static final int $stable = 8;
    private final Integer baliza;
    /**
     * String keys with long values; iteration follows insertion order.
     */
    private final LinkedHashMap<String, Long> events;
    private boolean fija;
    private final int id;
    private final Double lat;
    private final Double lon;
    /**
     * Set semantics drop duplicate entries; iteration order is not defined, so the JSON array
     * order can differ between snapshots.
     */
    private final HashSet<String> manual;
    private final String nombre;
    /**
     * Null until set; written as JSON null and left null by desde when the key is null or missing.
     */
    private Long pasada;
    private final Integer radio;
    private final String fuente;
    private final String zona;

    /**
     * nombre and fuente must be non-null. zona, lat, lon, radio and baliza may be null and are
     * written as JSON null.
     */
    public Pv(int id, String nombre, String zona, Double lat, Double lon, String fuente, Integer radio, Integer baliza) {
        nombre.getClass();
        fuente.getClass();
        this.id = id;
        this.nombre = nombre;
        this.zona = zona;
        this.lat = lat;
        this.lon = lon;
        this.fuente = fuente;
        this.radio = radio;
        this.baliza = baliza;
        this.events = new LinkedHashMap<>();
        this.manual = new HashSet<>();
    }

    /**
     * Default-argument constructor: mask bit 64 forces radio to null and bit 128 forces baliza to
     * null, so mask 192 yields a stop with neither.
     */
    public Pv(int id, String nombre, String zona, Double lat, Double lon, String fuente, Integer radio, Integer baliza, int mask, DefaultConstructorMarker marker) {
        this(id, nombre, zona, lat, lon, fuente, (mask & 64) != 0 ? null : radio, (mask & 128) != 0 ? null : baliza);
    }

    public final int getId() {
        return this.id;
    }

    public final String getNombre() {
        return this.nombre;
    }

    public final String getZona() {
        return this.zona;
    }

    public final Double getLat() {
        return this.lat;
    }

    public final Double getLon() {
        return this.lon;
    }

    public final String getF() {
        return this.fuente;
    }

    public final Integer getRadio() {
        return this.radio;
    }

    public final Integer getBaliza() {
        return this.baliza;
    }

    /**
     * Returns the live map, so callers add events in place; there is no setter.
     */
    public final LinkedHashMap<String, Long> getEv() {
        return this.events;
    }

    public final HashSet<String> getManual() {
        return this.manual;
    }

    public final boolean getFija() {
        return this.fija;
    }

    public final Long getPasada() {
        return this.pasada;
    }

    public final void setFija(boolean fija) {
        this.fija = fija;
    }

    public final void setPasada(Long pasada) {
        this.pasada = pasada;
    }
}
