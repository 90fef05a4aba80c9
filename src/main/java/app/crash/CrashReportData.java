/*
 * Crash report fields held in one JSONObject, written through synchronized setters and read back
 * as a Map or as formatted JSON text. The ReportField variants use the field's toString as the key
 * and delegate to the string-keyed setters, so both kinds of key land in the same object. Null
 * string and object values are stored as "N/A" so the key is still present. A put that JSONObject
 * rejects is logged or dropped, never thrown.
 */
package app.crash;

import kotlin.sequences.Sequence;
import app.sequences.IteratorSequence;
import app.sequences.SingleUseSequence;

import app.lambdas.IndexedLambda;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.data.StringFormat;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceUtils;

import app.maps.EmptyListHolder;
import app.maps.EmptyMapHolder;
import app.maps.MapUtils;

import kotlin.jvm.functions.Function1;

import app.runtime.Checks;

import kotlin.Pair;

public final class CrashReportData {
    public final JSONObject json;

    public CrashReportData() {
        this.json = new JSONObject();
    }

    public CrashReportData(String jsonString) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        this.json = new JSONObject(jsonString);
    }

    public final synchronized void putLong(long value, String key) {
        Checks.checkNotNullParameter("key", key);
        try {
            // JSONObject.put replaces any earlier value for the same key, so a repeated key keeps
            // the last write.
            json.put(key, value);
        } catch (JSONException exception) {
            DeviceUtils.logWarn("Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putString(String key, String value) {
        Checks.checkNotNullParameter("key", key);
        if (value == null) {
            try {
                json.put(key, "N/A");
            } catch (JSONException ignored) {}
        } else try {
            json.put(key, value);
        } catch (JSONException ignored) {
            DeviceUtils.logWarn("Failed to put value into CrashReportData: ".concat(value));
        }
    }

    public final synchronized void putJsonObject(String key, JSONObject value) {
        Checks.checkNotNullParameter("key", key);
        if (value == null) {
            try {
                json.put(key, "N/A");
            } catch (JSONException ignored) {}
        } else try {
            json.put(key, value);
        } catch (JSONException ignored) {
            DeviceUtils.logWarn("Failed to put value into CrashReportData: " + value);
        }
    }

    public final synchronized void putReportLong(ReportField key, long value) {
        Checks.checkNotNullParameter("key", key);
        putLong(value, key.toString());
    }

    public final synchronized void putReportString(ReportField key, String value) {
        Checks.checkNotNullParameter("key", key);
        putString(key.toString(), value);
    }

    public final synchronized void putReportJsonObject(ReportField key, JSONObject value) {
        Checks.checkNotNullParameter("key", key);
        putJsonObject(key.toString(), value);
    }

    /**
     * Builds the map key by key in the order JSONObject.keys() yields them.
     */
    public final Map toMap() {
        Iterator<String> it = json.keys();
        Checks.checkNotNullExpressionValue("keys(...)", it);
        IteratorSequence keySequence = new IteratorSequence(it, 0);
        Sequence sequence = new SingleUseSequence(keySequence);
        Function1 toEntry = new IndexedLambda(4, this, false);
        LinkedHashMap result = new LinkedHashMap();
        Iterator iterator = sequence.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            // Each key is turned into a Pair, and its first and second parts become the map
            // entry.
            Pair entry = (Pair) toEntry.invoke(key);
            result.put(entry.getFirst(), entry.getSecond());
        }
        // Size 0 returns EmptyMapHolder.INSTANCE and size 1 the result of MapUtils.toSingletonMap,
        // so only two or more entries return the LinkedHashMap itself; for example, a report with
        // keys a and b comes back as that LinkedHashMap.
        return switch (result.size()) {
            case 0 -> EmptyMapHolder.INSTANCE;
            case 1 -> MapUtils.toSingletonMap(result);
            default -> result;
        };
    }

    public final String toJsonString() {
        try {
            try {
                // Serializes the object, re-parses the text as ACRA's own CrashReportData, and
                // formats that with ACRA's JSON string format.
                return StringFormat.JSON.toFormattedString(new org.acra.data.CrashReportData(json.toString()), EmptyListHolder.INSTANCE, "", "", false);
            } catch (JSONException e) {
                throw e;
            } catch (Exception e) {
                // Other exceptions are narrowed to a JSONException that keeps only the message;
                // the outer catch then rethrows it unchecked, so callers get a JSONException
                // although none is declared.
                throw new JSONException(e.getMessage());
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked after erasure, so any Throwable passes through unchanged.
        throw (T) thrown;
    }
}
