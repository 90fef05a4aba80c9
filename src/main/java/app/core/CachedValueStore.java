package app.core;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

public final class CachedValueStore {
    public static final Object LOCK = new Object();

    public final HashMap entries = new HashMap();

    public final HashMap cache = new HashMap();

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
        if (this.lastClear.isBefore(new LocalDateTime().withMillisOfDay(0))) {
            this.cache.clear();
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
}
