/*
 * Keeps queued trip points and raw event objects and round-trips them through a JSON text of the
 * form {p:[{via,p}], e:[...]}. carga appends a saved text and prunes old points, json builds the
 * text back after capping the point list, and quita and quitaDispositivo remove entries. Both
 * lists are handed out live by getP and getE, so callers may add to them directly.
 */
package dev.lordavo.paradar.captura;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

/**
 * Pending upload data. Each point entry pairs the trip's via() object (first) with a Punto (second), and
 * events are raw JSON objects.
 */
public final class Cola {
    public static final int $stable = 8;
    private final ArrayList<Pair<JSONObject, Punto>> points = new ArrayList<>();
    private final ArrayList<JSONObject> events = new ArrayList<>();

    /**
     * Public wrappers around the private predicates below, used as the removeIf filters in carga,
     * quita and quitaDispositivo.
     */
    public static boolean isOlderThan(long cutoff, Pair<JSONObject, Punto> entry) {
        return carga$lambda$0(cutoff, entry);
    }

    public static boolean pointBelongsTo(String deviceId, Pair<JSONObject, Punto> entry) throws JSONException {
        return quitaDispositivo$lambda$0(deviceId, entry);
    }

    public static boolean isContained(HashSet set, Pair<JSONObject, Punto> entry) {
        return quita$lambda$0(set, entry);
    }

    public static boolean eventBelongsTo(String deviceId, JSONObject event) throws JSONException {
        return quitaDispositivo$lambda$1(deviceId, event);
    }

    private static final boolean carga$lambda$0(long cutoff, Pair<JSONObject, Punto> entry) {
        entry.getClass();
        // A point counts as old when its getT timestamp is strictly below the cutoff.
        return entry.getSecond().getT() < cutoff;
    }

    private static final boolean quita$lambda$0(HashSet set, Pair<JSONObject, Punto> entry) {
        entry.getClass();
        // Membership uses the pair's equals and hashCode, so only entries equal to those in the
        // given list match.
        return set.contains(entry);
    }

    private static final boolean quitaDispositivo$lambda$0(String deviceId, Pair<JSONObject, Punto> entry) throws JSONException {
        entry.getClass();
        // Points match by the dispositivo_id in their via object; getString throws if that key is
        // missing, and quitaDispositivo rethrows it unchecked.
        return Objects.equals(entry.getFirst().getString("dispositivo_id"), deviceId);
    }

    private static final boolean quitaDispositivo$lambda$1(String deviceId, JSONObject event) throws JSONException {
        event.getClass();
        return Objects.equals(event.getString("dispositivo_id"), deviceId);
    }

    public final ArrayList<Pair<JSONObject, Punto>> getP() {
        return this.points;
    }

    public final ArrayList<JSONObject> getE() {
        return this.events;
    }

    /**
     * Appends a saved text to whatever is already queued, without clearing first. A null text is a
     * no-op; a text missing the p or e arrays, or an entry without via or p, throws JSONException.
     */
    public final void carga(String text) throws JSONException {
        if (text == null) {
            return;
        }
        JSONObject root = new JSONObject(text);
        JSONArray pointArray = root.getJSONArray("p");
        JSONArray eventArray = root.getJSONArray("e");
        // The loops run i from 0 to length - 1 inclusive; an empty array gives length -1 and skips
        // the loop.
        int length = pointArray.length() - 1;
        if (length >= 0) {
            int i = 0;
            while (true) {
                int next = i + 1;
                JSONObject item = pointArray.getJSONObject(i);
                JSONObject via = item.getJSONObject("via");
                JSONObject pointJson = item.getJSONObject("p");
                pointJson.getClass();
                this.points.add(new Pair<>(via, Punto.Companion.de(pointJson)));
                if (next > length) {
                    break;
                }
                i = next;
            }
        }
        int eventLength = eventArray.length() - 1;
        if (eventLength >= 0) {
            int j = 0;
            while (true) {
                int next = j + 1;
                this.events.add(eventArray.getJSONObject(j));
                if (next > eventLength) {
                    break;
                } else {
                    j = next;
                }
            }
        }
        // drop points older than six hours
        final long cutoff = System.currentTimeMillis() - 21600000;
        // Example: with now at 30,000,000 ms the cutoff is 8,400,000, so a point stamped 8,399,999
        // is dropped and one at 8,400,000 is kept.
        this.points.removeIf(entry -> isOlderThan(cutoff, entry));
    }

    /**
     * Builds the same {p, e} shape that carga reads, each point as an object holding via and the
     * Punto's json form.
     */
    public final JSONObject json() {
        try {
            // keep at most 8000 queued points, dropping the oldest
            while (this.points.size() > 8000) {
                // Trimming changes the live list itself, not just the output: with 8003 points the
                // first three are removed before serializing.
                this.points.remove(0);
            }
            ArrayList<Pair<JSONObject, Punto>> list = this.points;
            Collection collection = new ArrayList<>(list.size());
            int size = list.size();
            int i = 0;
            while (i < size) {
                Pair<JSONObject, Punto> entry = list.get(i);
                i++;
                collection.add(new JSONObject().put("via", entry.getFirst()).put("p", entry.getSecond().json()));
            }
            // Events are written as stored; only points get the cap and the age filter.
            JSONObject put = new JSONObject().put("p", new JSONArray(collection)).put("e", new JSONArray(this.events));
            put.getClass();
            return put;
        } catch (Throwable thrown) {
            // Any failure, including JSONException, is rethrown without being declared.
            throw rethrow(thrown);
        }
    }

    /**
     * Removes every queued point equal to one in the given list; the HashSet makes each lookup
     * constant time instead of scanning the list.
     */
    public final void quita(List<? extends Pair<JSONObject, Punto>> list) {
        list.getClass();
        final HashSet removed = new HashSet(list.size());
        removed.addAll(list);
        this.points.removeIf(entry -> isContained(removed, entry));
    }

    /**
     * Drops points first, then events, whose dispositivo_id equals deviceId; a null deviceId
     * throws NullPointerException.
     */
    public final void quitaDispositivo(final String deviceId) {
        deviceId.getClass();
        this.points.removeIf(entry -> { try { return pointBelongsTo(deviceId, entry); } catch (JSONException e) { throw rethrow(e); } });
        this.events.removeIf(event -> { try { return eventBelongsTo(deviceId, event); } catch (JSONException e) { throw rethrow(e); } });
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
