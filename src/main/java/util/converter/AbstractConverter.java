/*
 * Bundles static helpers with an abstract converter base whose instances differ only by kind. The
 * helpers hex-encode bytes, check and walk WAV chunk headers on an ExtractorSource, widen int
 * arrays to long, map primitive Kotlin classes to wrappers, and compute the last element of a
 * stepped range. They also derive a device id, pick a SOAP client class by server version, and
 * parse GeoJSON to test whether a point lies inside it. Instance methods supply Joda-Time field
 * values taken at the current system time in ISO chronology, and leave comparison and callback
 * hooks to subclasses.
 */
package util.converter;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.emoji2.text.MetadataRepo;

import app.errorreport.GeoUtils;
import app.quavalor.Utils;

import org.joda.time.Chronology;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.GeometryCollection;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.google.common.base.Strings;

import convert.ValueConverter;

import org.joda.time.format.DateTimeFormatter;

import futures.FutureListener;
import futures.FutureWaiter;
import futures.SettableTask;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import jvm.Checks;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;

import media.MalformedDataException;
import media.extractor.ExtractorSource;
import media.util.ByteReader;
import androidx.media3.common.util.Log;
import media.wav.WavChunkHeader;

import org.joda.time.LocalDateTime;
import org.joda.time.chrono.BaseChronology;
import org.joda.time.chrono.ISOChronology;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import soap.SoapService;
import soap.SoapServiceV4;
import soap.SoapServiceV5;
import soap.SoapServiceV6;
import soap.SoapServiceV7;

import kotlin.reflect.KClass;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

public abstract class AbstractConverter implements ValueConverter {
    public static Field bufferField = null;
    public static boolean bufferFieldResolved = false;
    public static Field sizeField = null;
    public static boolean sizeFieldResolved = false;
    public static Class nativeClass = null;
    public static boolean nativeClassResolved = false;
    public static Field pathField = null;
    public static boolean pathFieldResolved = false;
    /**
     * Selects toString behaviour: 4 gives a Converter[...] label, and any other value gives the
     * default Object form.
     */
    public final int kind;

    public AbstractConverter(int kind) {
        this.kind = kind;
    }

    public static String toHexString(byte[] bytes) {
        // Capacity is exactly two characters per byte.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // String.format renders a negative Byte as its unsigned value, so {0x0a, -1} gives
            // 0aff.
            sb.append(String.format("%02x", Byte.valueOf(bytes[i])));
        }
        return sb.toString();
    }

    public static boolean isWavFile(ExtractorSource input) {
        ByteReader scratch = new ByteReader(8);
        // Peeks the first chunk header and rejects input whose id is neither of the two accepted
        // values.
        int id = WavChunkHeader.peek(input, scratch).id;
        if (id != 1380533830 && id != 1380333108) {
            return false;
        }
        // Peeks four bytes into the scratch buffer, then rewinds the buffer so readInt reads them
        // from position 0.
        input.peekFully(scratch.data, 0, 4, false);
        scratch.setPosition(0);
        int formType = scratch.readInt();
        // Only this one form type is accepted; any other is logged as unsupported and returns
        // false.
        if (formType == 1463899717) {
            return true;
        }
        Log.w("WavHeaderReader", "Unsupported form type: " + formType);
        return false;
    }

    public static long[] toLongArray(Serializable serializable) {
        // An int[] is widened into a new array of the same length. A long[] is returned as the
        // same instance, not a copy, and any other type, or null, yields null.
        if (serializable instanceof int[]) {
            int[] ints = (int[]) serializable;
            long[] longs = new long[ints.length];
            for (int i = 0; i < ints.length; i++) {
                longs[i] = ints[i];
            }
            return longs;
        } else if (serializable instanceof long[]) {
            return (long[]) serializable;
        } else {
            return null;
        }
    }

    public static final Class getWrapperClass(KClass kClass) {
        // Rejects a null KClass before the cast. The KClass must be class-based, or the cast
        // throws ClassCastException.
        Checks.requireNonNull("<this>", kClass);
        Class type = ((ClassBasedDeclarationContainer) kClass).getJClass();
        // Only primitive Java classes, including void, are swapped for their wrapper: int.class
        // gives Integer.class, while String or an already boxed class is returned unchanged.
        if (type.isPrimitive()) {
            switch (type.getName()) {
                case "boolean":
                    return Boolean.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "double":
                    return Double.class;
                case "float":
                    return Float.class;
                case "int":
                    return Integer.class;
                case "long":
                    return Long.class;
                case "short":
                    return Short.class;
                case "void":
                    return Void.class;
            }
        }
        return type;
    }

    // Last value reached when stepping from start towards end by step.
    public static final int alignToStep(int start, int end, int step) {
        if (step > 0) {
            if (start < end) {
                // Works on remainders normalised into 0..step-1 so that negative values behave.
                // For example, start 0, end 10, step 3 gives endMod 1, startMod 0, diff 1 and
                // result 9, the last of 0, 3, 6, 9.
                int endMod = end % step;
                if (endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                if (startMod < 0) {
                    startMod += step;
                }
                int diff = (endMod - startMod) % step;
                if (diff < 0) {
                    diff += step;
                }
                // When end itself lies on the grid, diff is 0: start 1, end 10, step 3 returns 10.
                return end - diff;
            }
        } else if (step < 0) {
            if (start > end) {
                // Same logic using the step's magnitude: start 10, end 0, step -3 gives startMod
                // 1, endMod 0, diff 1 and result 1, the last of 10, 7, 4, 1.
                int absStep = -step;
                int startMod = start % absStep;
                if (startMod < 0) {
                    startMod += absStep;
                }
                int endMod = end % absStep;
                if (endMod < 0) {
                    endMod += absStep;
                }
                int diff = (startMod - endMod) % absStep;
                if (diff < 0) {
                    diff += absStep;
                }
                return end + diff;
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
        // An empty range, such as start >= end with a positive step, returns end unchanged.
        return end;
    }

    public static String getDeviceId(Context context) {
        // Starts from the Android ID secure setting, and falls back to the telephony device id
        // only when that value is missing or listed as invalid.
        String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (isInvalidId(string)) {
            try {
                // A SecurityException, thrown when the phone permission is absent, is ignored and
                // leaves the invalid value in place.
                string = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
            } catch (SecurityException ignored) {
            }
        }
        if (!isInvalidId(string)) {
            try {
                // A usable id is turned into a name-based UUID from its UTF-8 bytes, so the same
                // source id gives the same result on every call.
                string = UUID.nameUUIDFromBytes(string.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        // If both sources fail, a random UUID is returned. Nothing here stores it, so each such
        // call yields a new value.
        if (isInvalidId(string)) {
            return UUID.randomUUID().toString();
        }
        return string;
    }

    public static SoapService createXmdsClient(Context context) {
        // Chooses the client class from the version XmdsClient reports. Up to 3 gets SoapServiceV4
        // with 1 as its second argument; 4, 5 and 6 get V4, V5 and V6 with 0; anything higher gets
        // SoapServiceV7.
        int version = XmdsClient.getVersion(context, true);
        if (version <= 3) {
            return new SoapServiceV4(PlayerSettings.xmdsUrl, 1, PlayerSettings.serverKey);
        }
        if (version == 4) {
            return new SoapServiceV4(PlayerSettings.xmdsUrl, 0, PlayerSettings.serverKey);
        }
        if (version == 5) {
            return new SoapServiceV5(PlayerSettings.xmdsUrl, 0, PlayerSettings.serverKey);
        }
        if (version == 6) {
            return new SoapServiceV6(PlayerSettings.xmdsUrl, 0, PlayerSettings.serverKey);
        }
        return new SoapServiceV7(PlayerSettings.xmdsUrl, 0, PlayerSettings.serverKey);
    }

    public static SoapService createXmdsClientFor(Context context, String url, String key) {
        // Probes the given url with a ?what query instead of using the stored settings. Versions
        // above 5 all map to SoapServiceV6, so this method never creates SoapServiceV7.
        int version = SoapService.detectVersion(context, url + "?what", false);
        if (version <= 3) {
            return new SoapServiceV4(url, 1, key);
        }
        if (version == 4) {
            return new SoapServiceV4(url, 0, key);
        }
        if (version == 5) {
            return new SoapServiceV5(url, 0, key);
        }
        return new SoapServiceV6(url, 0, key);
    }

    /**
     * A Feature's geometry and any other bare object are tested as a Polygon or MultiPolygon; any
     * other geometry contains nothing. A FeatureCollection returns true at the first feature containing
     * the point, and false when it is empty.
     */
    public static boolean pointInGeoJson(Point point, String str) throws JSONException {
        // Malformed text throws JSONException from the JSONObject constructor, and an unknown type
        // throws IllegalArgumentException from parseGeoJson.
        GeoJSONObject geoJson = parseGeoJson(new JSONObject(str));
        if (geoJson.getType().equalsIgnoreCase("Feature")) {
            return GeoUtils.containsPoint(point, ((Feature) geoJson).getGeometry());
        } else if (geoJson.getType().equalsIgnoreCase("FeatureCollection")) {
            // Features are tested in order, and the loop stops at the first hit.
            Iterator it = ((FeatureCollection) geoJson).getFeatures().iterator();
            while (it.hasNext()) {
                if (GeoUtils.containsPoint(point, ((Feature) it.next()).getGeometry())) {
                    return true;
                }
            }
            return false;
        } else {
            return GeoUtils.containsPoint(point, geoJson);
        }
    }

    public static boolean isInvalidId(String str) {
        // getDeviceId uses this list to check both the Android ID and its hashed form. Null or
        // empty ids, and three fixed values, count as unusable.
        return Strings.isNullOrEmpty(str) || str.equals("9774d56d682e549c") || str.equals("19764045b48c416a") || str.equals("4c819f3c-3053-392a-bd53-76fe657e3c88");
    }

    public static GeoJSONObject parseGeoJson(JSONObject json) {
        // A missing or JSON-null type becomes null, matches no branch and ends in the
        // IllegalArgumentException below.
        String type = json.isNull("type") ? null : json.optString("type", null);
        if ("Point".equalsIgnoreCase(type)) {
            // A Point is built by hand: an absent or non-array coordinates value leaves the
            // position null instead of failing.
            Point point = new Point();
            JSONArray coordinates = json.optJSONArray("coordinates");
            if (coordinates != null) {
                point.setPosition(new Position(coordinates));
            } else {
                point.setPosition((Position) null);
            }
            return point;
        } else if ("MultiPoint".equalsIgnoreCase(type)) {
            // Every other known type, compared ignoring case, is passed with the whole object to
            // its library constructor.
            return new MultiPoint(json);
        } else {
            if ("LineString".equalsIgnoreCase(type)) {
                return new LineString(json);
            }
            if ("MultiLineString".equalsIgnoreCase(type)) {
                return new MultiLineString(json);
            }
            if ("Polygon".equalsIgnoreCase(type)) {
                return new Polygon(json);
            }
            if ("MultiPolygon".equalsIgnoreCase(type)) {
                return new MultiPolygon(json);
            }
            if ("GeometryCollection".equalsIgnoreCase(type)) {
                return new GeometryCollection(json);
            }
            if ("Feature".equalsIgnoreCase(type)) {
                return new Feature(json);
            }
            if ("FeatureCollection".equalsIgnoreCase(type)) {
                return new FeatureCollection(json);
            }
            throw new IllegalArgumentException(Utils.concatThree("The type '", type, "' is not a valid GeoJSON type."));
        }
    }

    public static WavChunkHeader skipToChunk(int chunkId, ExtractorSource input, ByteReader scratch) throws MalformedDataException {
        // Walks headers from the current position until one has chunkId, skipping each other chunk
        // whole.
        WavChunkHeader header = WavChunkHeader.peek(input, scratch);
        while (true) {
            int id = header.id;
            if (id == chunkId) {
                return header;
            }
            Log.d("WavHeaderReader", "Ignoring unknown WAV chunk: " + id);
            long size = header.size;
            // skip the 8-byte header plus the body, padded to an even length
            long bytesToSkip = size + 8;
            // For example, size 5 skips 14 bytes, and size 6 also skips 14.
            if (size % 2 != 0) {
                bytesToSkip = size + 9;
            }
            // The int cast for skipFully needs this bound; a larger skip is reported as malformed
            // rather than truncated.
            if (bytesToSkip > Integer.MAX_VALUE) {
                throw MalformedDataException.createMalformed("Chunk is too large (~2GB+) to skip; id: " + id);
            }
            input.skipFully((int) bytesToSkip);
            header = WavChunkHeader.peek(input, scratch);
        }
    }

    public Chronology getChronology(Object obj) {
        // Ignores the argument and uses the ISO chronology in the default time zone.
        return ISOChronology.getInstance();
    }

    public long getCurrentMillis(Object obj, Chronology calendar) {
        // Ignores both arguments; computeFieldValues takes its instant from here.
        return System.currentTimeMillis();
    }

    public abstract boolean compareEntries(SettableTask task, FutureWaiter expected, FutureWaiter update);

    public abstract boolean compareKeys(SettableTask task, FutureListener expected, FutureListener update);

    public abstract boolean compareValues(SettableTask task, Object expected, Object update);

    public int[] computeFieldValues(LocalDateTime localDateTime, Date date, Chronology calendar) {
        long currentMillis = getCurrentMillis(date, calendar);
        // calendar must be a BaseChronology, as the ISOChronology from getChronology is; otherwise
        // the cast throws ClassCastException.
        BaseChronology chronology = (BaseChronology) calendar;
        // a LocalDateTime has four fields
        int[] values = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each field type of the LocalDateTime is read from the chronology at the current
            // instant, not from the LocalDateTime's own values. Under ISO, values[0] holds the
            // current year.
            values[i] = localDateTime.getFieldType(i).getField(chronology).get(currentMillis);
        }
        return values;
    }

    public int[] getFieldValues(LocalDateTime localDateTime, Date date, Chronology calendar, DateTimeFormatter formatter) {
        // The formatter is not consulted; the result is the same as computeFieldValues.
        return computeFieldValues(localDateTime, date, calendar);
    }

    public abstract void onEmojiLoaded(MetadataRepo metadata);

    public abstract void onFailure(Throwable th);

    public abstract void onMoved(FutureWaiter waiter, FutureWaiter next);

    public abstract void onThreadChanged(FutureWaiter waiter, Thread thread);

    @Override
    public String toString() {
        switch (this.kind) {
            case 4:
                // getSupportedType is called twice, and a null type prints as Converter[null].
                return Utils.appendTwoStrings(new StringBuilder("Converter["), getSupportedType() == null ? "null" : getSupportedType().getName(), "]");
            default:
                return super.toString();
        }
    }
}
