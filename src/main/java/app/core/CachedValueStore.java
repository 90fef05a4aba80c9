package app.core;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public final class CachedValueStore {
    public static final Object LOCK = new Object();

    public final HashMap entries = new HashMap();

    public final HashMap cache = new HashMap();
    // play counts per schedule id: the same map under the name the display manager uses
    public final HashMap playCounts = cache;

    public LocalDateTime lastClear = new LocalDateTime();

    public final Context context;

    public CachedValueStore(Context context) {
        this.context = context;
    }

    /**
     * Returns the cached int for key, or 0 when the key is absent.
     */
    public final int getCached(int key) {
        // When this check holds, the whole cache is emptied before the lookup.
        if (this.lastClear.isBefore(periodStart())) {
            this.cache.clear();
            this.lastClear = new LocalDateTime();
        }
        if (this.cache.containsKey(Integer.valueOf(key))) {
            try {
                return ((Integer) this.cache.get(Integer.valueOf(key))).intValue();
            } catch (NullPointerException e) {
                return 0;
            }
        }
        return 0;
    }

    public final int getPlayCount(int key) {
        return getCached(key);
    }

    /**
     * Start of the period play counts are kept for: the current hour, as the cap is plays per hour.
     */
    public static LocalDateTime periodStart() {
        return new LocalDateTime().withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
    }
}
