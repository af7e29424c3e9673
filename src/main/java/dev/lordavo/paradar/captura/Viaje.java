/*
 * Holds the state of one trip: fixed descriptive strings, a start time, an ordered list of Pv
 * stops, counters and flags with getters and setters, and per-key maps. json() writes a snapshot
 * that Companion.desde reads back into a new Viaje, and fields it skips start over at their
 * defaults. via() builds the smaller key object that Cola pairs with each queued Punto. Every
 * collection getter returns the field itself, so callers change the trip's state in place.
 */
package dev.lordavo.paradar.captura;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;

public final class Viaje {
    public static final Companion Companion;
    public static final int $stable;
    private final String color;
    private Integer dCand;
    private boolean debil;
    private final String destino;
    private final String dev;
    /**
     * env, inv, moviles and lecturasLejos are counters changed only through setters here; json
     * writes them under env, inv, mov and nf.
     */
    private int env;
    private final String etiqueta;
    private boolean fuera;
    /**
     * Exposed as getI/setI and saved under key i.
     */
    private int index;
    private final long inicio;
    private int inv;
    private final String linea;
    private int moviles;
    private int lecturasLejos;
    private Parado parado;
    private Integer prec;
    private long ultimaLectura;
    private long ultimoEnvio;
    private final String salida;
    private final List<Pv> stops;
    private final String sentido;
    private String cand;
    private Double distanceKm;
    private Punto ultimo;
    /**
     * Handed out by getPts, so callers can append new points and drop old ones from either end.
     */
    private final ArrayDeque<Punto> path;
    /**
     * These maps are keyed by an int; JSON stores the keys as decimal strings.
     */
    private final HashMap<Integer, Double> minD;
    private final HashMap<Integer, Detencion> mejor;
    private final HashMap<Integer, Double> kmParada;
    /**
     * Starts as an empty object rather than null so json() always has a det value; setDet refuses
     * null for the same reason.
     */
    private JSONObject details = new JSONObject();

    /**
     * All strings and stops must be non-null. moviles starts at 1, the other counters at 0, and
     * the Integer and object fields at null.
     */
    public Viaje(String linea, String etiqueta, String color, String destino, String sentido, String salida, String dev, long inicio, List<Pv> stops) {
        linea.getClass();
        etiqueta.getClass();
        color.getClass();
        destino.getClass();
        sentido.getClass();
        salida.getClass();
        dev.getClass();
        stops.getClass();
        this.linea = linea;
        this.etiqueta = etiqueta;
        this.color = color;
        this.destino = destino;
        this.sentido = sentido;
        this.salida = salida;
        this.dev = dev;
        this.inicio = inicio;
        this.stops = stops;
        this.moviles = 1;
        this.path = new ArrayDeque<>();
        this.minD = new HashMap<>();
        this.mejor = new HashMap<>();
        this.kmParada = new HashMap<>();
    }

    public final String getColor() {
        return this.color;
    }

    public final String getDestino() {
        return this.destino;
    }

    public final String getEtiqueta() {
        return this.etiqueta;
    }

    public final String getLinea() {
        return this.linea;
    }

    public final long getInicio() {
        return this.inicio;
    }

    public final String getDev() {
        return this.dev;
    }

    public final String getSentido() {
        return this.sentido;
    }

    public final String getSalida() {
        return this.salida;
    }

    public final List<Pv> getPs() {
        return this.stops;
    }

    public final JSONObject getDet() {
        return this.details;
    }

    public final void setDet(JSONObject details) {
        details.getClass();
        this.details = details;
    }

    public final ArrayDeque<Punto> getPts() {
        return this.path;
    }

    public final long getUltimaLectura() {
        return this.ultimaLectura;
    }

    public final void setUltimaLectura(long ultimaLectura) {
        this.ultimaLectura = ultimaLectura;
    }

    public final Punto getUltimo() {
        return this.ultimo;
    }

    public final void setUltimo(Punto ultimo) {
        this.ultimo = ultimo;
    }

    public final int getInv() {
        return this.inv;
    }

    public final void setInv(int inv) {
        this.inv = inv;
    }

    public final long getUltimoEnvio() {
        return this.ultimoEnvio;
    }

    public final void setUltimoEnvio(long ultimoEnvio) {
        this.ultimoEnvio = ultimoEnvio;
    }

    public final int getEnv() {
        return this.env;
    }

    public final void setEnv(int env) {
        this.env = env;
    }

    public final int getMov() {
        return this.moviles;
    }

    public final void setMov(int moviles) {
        this.moviles = moviles;
    }

    public final boolean getFuera() {
        return this.fuera;
    }

    public final void setFuera(boolean fuera) {
        this.fuera = fuera;
    }

    public final int getNf() {
        return this.lecturasLejos;
    }

    public final void setNf(int lecturasLejos) {
        this.lecturasLejos = lecturasLejos;
    }

    public final String getCand() {
        return this.cand;
    }

    public final void setCand(String cand) {
        this.cand = cand;
    }

    public final Integer getDCand() {
        return this.dCand;
    }

    public final void setDCand(Integer dCand) {
        this.dCand = dCand;
    }

    public final boolean getDebil() {
        return this.debil;
    }

    public final void setDebil(boolean debil) {
        this.debil = debil;
    }

    public final Integer getPrec() {
        return this.prec;
    }

    public final void setPrec(Integer prec) {
        this.prec = prec;
    }

    /**
     * Builds the key object that ties queued data to this trip; Cola.quitaDispositivo matches
     * entries by its dispositivo_id, which comes from dev.
     */
    public final JSONObject via() {
        try {
            JSONObject put = new JSONObject().put("dispositivo_id", this.dev).put("linea", this.linea).put("sentido", this.sentido).put("salida", this.salida);
            put.getClass();
            return put;
        } catch (Throwable thrown) {
            // JSONObject.put throws checked JSONException; it is rethrown unchecked so the method
            // need not declare it.
            throw rethrow(thrown);
        }
    }

    public final int getI() {
        return this.index;
    }

    public final void setI(int index) {
        this.index = index;
    }

    /**
     * Snapshot for Companion.desde. The fields cand, dCand, debil, prec, ultimaLectura,
     * ultimoEnvio, ultimo, distanceKm, path, kmParada and parado are not written, so they return to
     * defaults after a round trip.
     */
    public final JSONObject json() {
        try {
            // Header fields use short keys (det, i, env, inv, mov, nf) that Companion.desde reads
            // back by the same names.
            JSONObject base = new JSONObject().put("linea", this.linea).put("etiqueta", this.etiqueta).put("color", this.color).put("destino", this.destino).put("sentido", this.sentido).put("salida", this.salida).put("dev", this.dev).put("inicio", this.inicio).put("det", this.details).put("i", this.index).put("env", this.env).put("inv", this.inv).put("mov", this.moviles).put("fuera", this.fuera).put("nf", this.lecturasLejos);
            JSONObject minDJson = new JSONObject();
            // JSON object keys must be strings, so each int key is written in decimal, e.g. 7
            // becomes "7", and desde restores it with Integer.parseInt.
            for (final Map.Entry<Integer, Double> entry : this.minD.entrySet()) {
                minDJson.put(String.valueOf(entry.getKey().intValue()), entry.getValue().doubleValue());
            }
            JSONObject withMinD = base.put("minD", minDJson);
            JSONObject mejorJson = new JSONObject();
            // Each Detencion becomes a nested object with keys ini, fin, lat, lon and d.
            for (final Map.Entry<Integer, Detencion> entry : this.mejor.entrySet()) {
                int intValue = entry.getKey().intValue();
                final Detencion value = entry.getValue();
                mejorJson.put(String.valueOf(intValue), new JSONObject().put("ini", value.getIni()).put("fin", value.getFin()).put("lat", value.getLat()).put("lon", value.getLon()).put("d", value.getD()));
            }
            JSONObject withMejor = withMinD.put("mejor", mejorJson);
            final List<Pv> list = this.stops;
            final ArrayList arrayList = new ArrayList(list.size());
            // Stops are written in list order, and desde rebuilds the list in the same order.
            for (final Pv stop : list) {
                JSONObject withNombre = new JSONObject().put("id", stop.getId()).put("nombre", stop.getNombre());
                Object zona = stop.getZona();
                // Nullable values are replaced by JSONObject.NULL because put with a Java null
                // removes the key instead of storing null.
                if (zona == null) {
                    zona = JSONObject.NULL;
                }
                JSONObject withZona = withNombre.put("zona", zona);
                Object lat = stop.getLat();
                if (lat == null) {
                    lat = JSONObject.NULL;
                }
                JSONObject withLat = withZona.put("lat", lat);
                Object lon = stop.getLon();
                if (lon == null) {
                    lon = JSONObject.NULL;
                }
                JSONObject withF = withLat.put("lon", lon).put("f", stop.getF());
                Object radio = stop.getRadio();
                if (radio == null) {
                    radio = JSONObject.NULL;
                }
                JSONObject withRadio = withF.put("radio", radio);
                Object baliza = stop.getBaliza();
                if (baliza == null) {
                    baliza = JSONObject.NULL;
                }
                // ev is copied into a new JSONObject and manual into a new list, so later changes
                // to the stop do not alter this snapshot.
                final JSONObject withManual = withRadio.put("baliza", baliza).put("fija", stop.getFija()).put("ev", new JSONObject(Objects.requireNonNull(stop.getEv()))).put("manual", new JSONArray(new ArrayList<>(stop.getManual())));
                Object pasada = stop.getPasada();
                if (pasada == null) {
                    pasada = JSONObject.NULL;
                }
                arrayList.add(withManual.put("pasada", pasada));
            }
            JSONObject result = withMejor.put("ps", new JSONArray(arrayList));
            result.getClass();
            return result;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Kotlin callers reach Companion.desde as Viaje.desde. */
    public static Viaje desde(JSONObject json) throws JSONException {
        return Companion.desde(json);
    }

    public static final class Companion {
        /**
         * Rebuilds a trip from json(): first the stops, then the Viaje with its header strings,
         * then counters, flags and the minD and mejor maps. A missing required key makes
         * getString, getInt, getLong or getBoolean throw JSONException.
         */
        public final Viaje desde(JSONObject json) throws JSONException {
            json.getClass();
            JSONArray psArray = json.getJSONArray("ps");
            // Collects the raw stop objects for indices 0 up to but excluding the array length; an
            // empty ps gives a trip with no stops.
            Iterable range = RangesKt.until(0, psArray.length());
            ArrayList<JSONObject> items = new ArrayList<>(psArray.length());
            Iterator iterator = range.iterator();
            while (iterator.hasNext()) {
                items.add(psArray.getJSONObject(((IntIterator) iterator).nextInt()));
            }
            ArrayList<Pv> stops = new ArrayList<>(items.size());
            for (JSONObject item : items) {
                int id = item.getInt("id");
                String nombre = item.getString("nombre");
                nombre.getClass();
                // optString gives an empty string when zona is absent, but isNull is true both for
                // a missing key and for JSON null, so either case ends as null.
                String zona = item.optString("zona");
                if (item.isNull("zona")) {
                    zona = null;
                }
                Double lat = item.isNull("lat") ? null : Double.valueOf(item.getDouble("lat"));
                Double lon = item.isNull("lon") ? null : Double.valueOf(item.getDouble("lon"));
                // A missing f yields an empty string, which meets Pv's non-null rule.
                String f = item.optString("f");
                f.getClass();
                // radio and baliza are read only when the key exists with a non-null value;
                // otherwise they stay null.
                Integer radio = !item.isNull("radio") && item.has("radio") ? Integer.valueOf(item.getInt("radio")) : null;
                Integer baliza = !item.isNull("baliza") && item.has("baliza") ? Integer.valueOf(item.getInt("baliza")) : null;
                Pv stop = new Pv(id, nombre, zona, lat, lon, f, radio, baliza);
                stop.setFija(item.optBoolean("fija"));
                // ev is required; each key maps to a long, added in the order the JSON object
                // iterates them.
                JSONObject evJson = item.getJSONObject("ev");
                Iterator<String> keys = evJson.keys();
                keys.getClass();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stop.getEv().put(key, Long.valueOf(evJson.getLong(key)));
                }
                // manual is optional; each element is read as a string.
                JSONArray manualArray = item.optJSONArray("manual");
                if (manualArray != null) {
                    int i = 0;
                    final int length = manualArray.length();
                    if (i < length) {
                        do {
                            int index = i++;
                            stop.getManual().add(manualArray.getString(index));
                        } while (i < length);
                    }
                }
                // A missing or null pasada leaves the stop's pasada null.
                if (!item.isNull("pasada")) {
                    stop.setPasada(Long.valueOf(item.getLong("pasada")));
                }
                stops.add(stop);
            }
            // The stops are copied into a fresh ArrayList so the trip owns its own list.
            final Viaje viaje = new Viaje(Objects.requireNonNull(json.getString("linea")), Objects.requireNonNull(json.getString("etiqueta")), Objects.requireNonNull(json.getString("color")), Objects.requireNonNull(json.getString("destino")), Objects.requireNonNull(json.getString("sentido")), Objects.requireNonNull(json.getString("salida")), Objects.requireNonNull(json.getString("dev")), json.getLong("inicio"), new ArrayList<>(stops));
            // det is optional; without it the trip keeps the empty object it starts with.
            final JSONObject det = json.optJSONObject("det");
            if (det != null) {
                viaje.setDet(det);
            }
            // i, env, inv, mov and fuera are required, while nf falls back to 0 through optInt.
            viaje.setI(json.getInt("i"));
            viaje.setEnv(json.getInt("env"));
            viaje.setInv(json.getInt("inv"));
            viaje.setMov(json.getInt("mov"));
            viaje.setFuera(json.getBoolean("fuera"));
            viaje.setNf(json.optInt("nf"));
            // minD and mejor are optional; each key must parse as an int or Integer.parseInt
            // throws NumberFormatException.
            final JSONObject minDJson = json.optJSONObject("minD");
            if (minDJson != null) {
                Iterator<String> keys = minDJson.keys();
                keys.getClass();
                while (keys.hasNext()) {
                    String key = keys.next();
                    viaje.getMinD().put(Integer.parseInt(key), Double.valueOf(minDJson.getDouble(key)));
                }
            }
            JSONObject mejorJson = json.optJSONObject("mejor");
            if (mejorJson != null) {
                Iterator<String> keys = mejorJson.keys();
                keys.getClass();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject entryJson = mejorJson.getJSONObject(key);
                    viaje.getMejor().put(Integer.parseInt(key), new Detencion(entryJson.getLong("ini"), entryJson.getLong("fin"), entryJson.getDouble("lat"), entryJson.getDouble("lon"), entryJson.getDouble("d")));
                }
            }
            return viaje;
        }

        /**
         * The marker argument is ignored; the static initializer passes null to create the single
         * Companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Null until a caller sets it.
     */
    public final Double getKm() {
        return this.distanceKm;
    }

    public final void setKm(Double distanceKm) {
        this.distanceKm = distanceKm;
    }

    /**
     * Live map with no setter, so callers change it in place.
     */
    public final HashMap<Integer, Double> getKmp() {
        return this.kmParada;
    }

    public final HashMap<Integer, Double> getMinD() {
        return this.minD;
    }

    public final HashMap<Integer, Detencion> getMejor() {
        return this.mejor;
    }

    public final Parado getParado() {
        return this.parado;
    }

    public final void setParado(Parado parado) {
        this.parado = parado;
    }

    static {
        Companion = new Companion(null);
        $stable = 8;
    }
}
