package app.time;

import org.joda.time.ReadableInstant;

/**
 * Small time helpers.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** Milliseconds since the epoch of the given instant. */
    public static long toMillis(ReadableInstant instant) {
        return instant.getMillis();
    }
}
