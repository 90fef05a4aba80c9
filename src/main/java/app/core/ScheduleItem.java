package app.core;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.Hashtable;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

import util.converter.AbstractConverter;

/**
 * One schedule entry. Equality and identity go through getKey.
 */
public final class ScheduleItem {

    public String type = null;
    public int layoutId;
    public int sequence;
    public String fileName = null;

    public boolean isPending;
    public boolean hasSuffix;
    public boolean hasGeofence;

    public String cachedKey = null;

    public ArrayList mediaList = null;
    public int suffixValue = 0;
    public int priority = 0, priorityLevel;
    public int duration = 0;                                                               // how long this layout should be displayed
    public int order = 0;
    public boolean isRepeating;
    public boolean isActive;
    public boolean isDefault = false;
    public String durationText = "0";
    public boolean isExpired = false;
    public String geofenceName = "";
    // Flag for wether the player is within the geofence
    public boolean withinGeofence = true;
    public boolean isScheduled = false;
    public boolean isInterrupt = false;

    public String tag = "";
    public int count = 0;

    public final ArrayList children = new ArrayList();
    public int childCount = 0;

    public final ArrayList regions = new ArrayList();

    public Point lastPoint;

    public LocalDateTime startTime;
    public LocalDateTime endTime;

    /**
     * Build the splash screen placeholder.
     */
    public static ScheduleItem forSplash() {
        ScheduleItem r = new ScheduleItem();
        r.type = "splash";
        r.layoutId = 0;
        r.sequence = 0;
        r.fileName = "0.xlf";
        r.isPending = false;
        r.hasSuffix = false;
        r.priorityLevel = 0;
        r.isRepeating = true;
        r.isActive = true;
        r.duration = 10;
        r.startTime = new LocalDateTime().withTime(0, 0, 0, 0);
        r.endTime = new LocalDateTime().withTime(0, 0, 0, 0).plusDays(1);
        r.isDefault = true;
        return r;
    }

    /**
     * Create a scheduled layout item.
     */
    public static ScheduleItem forLayout(int layoutId) {
        ScheduleItem r = new ScheduleItem();
        r.type = "layout";
        r.layoutId = layoutId;
        r.sequence = 0;
        // The file name is the layout id plus ".xlf"; layout 42 gives "42.xlf".
        r.fileName = layoutId + ".xlf";
        r.isPending = false;
        r.hasSuffix = false;
        r.priorityLevel = 0;
        r.isRepeating = true;
        r.isActive = true;
        r.duration = 10;
        r.startTime = new LocalDateTime().withTime(0, 0, 0, 0);
        r.endTime = new LocalDateTime().withTime(0, 0, 0, 0).plusDays(1);
        r.isDefault = true;
        return r;
    }

    /**
     * Get the duration, looking it up (default 60) when none is set yet.
     */
    public int getDuration(Context context) {
        // A duration of zero or less triggers the lookup once; the result is stored, so later
        // storage changes are not seen. A null store, map or stored value, or one of 0 or less, falls back to 60.
        if (this.duration <= 0) {
            FileStorage storage = FileStorage.getInstance(context);
            Hashtable durations = storage.durations;
            int value;
            try {
                // layoutId is boxed to Integer, so the map must be keyed by Integer.
                if (durations.containsKey(layoutId)) {
                    value = (Integer) durations.get(layoutId);
                } else {
                    value = 60;
                }
            } catch (NullPointerException e) {
                value = 60;
            }
            this.duration = value > 0 ? value : 60;
        }
        return this.duration;
    }

    /**
     * Are we within a geolocation?
     *
     * @throws JSONException
     */
    public boolean isWithinGeofence() throws JSONException {

        // Is the layout geofenced? If not, we know that we are within it
        if (!hasGeofence) {
            return true;
        }

        // If geofenced, but we don't have a location, we assume it's false
        if (!GeoManager.hasFix) {
            return false;
        }

        // If the current location matches the last one checked, just return the cached value
        Point currentPoint = new Point(GeoManager.scheduleLocation.getLatitude(), GeoManager.scheduleLocation.getLongitude(), GeoManager.scheduleLocation.getAltitude());
        if (lastPoint != null && lastPoint.getPosition().equals(currentPoint.getPosition())) {
            return withinGeofence;
        }

        // Otherwise we need to compare
        withinGeofence = AbstractConverter.pointInGeoJson(currentPoint, this.geofenceName);
        lastPoint = currentPoint;
        return withinGeofence;
    }

    /**
     * Is this a priority layout?
     */
    public boolean isPriority() {
        return (priority > 0);
    }

    public boolean isDefaultItem() {
        return this.isDefault;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) return true;
        if (!(obj instanceof ScheduleItem)) return false;

        ScheduleItem compareTo = (ScheduleItem) obj;
        return compareTo.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    public String getKey() {
        // The key is built once and cached. Fields changed afterwards do not alter it, so set them
        // all before the first getKey or equals call.
        if (cachedKey == null) {
            cachedKey = sequence + type + layoutId + isRepeating + startTime + endTime + priority + "_" + durationText;
            if (hasSuffix)
                cachedKey += "_" + suffixValue;
        }
        return cachedKey;
    }
}
