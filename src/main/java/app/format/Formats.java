package app.format;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Shared date and time formatters.
 */
public final class Formats {
    /** Date and time as the CMS writes them, "yyyy-MM-dd HH:mm:ss", for logs and reports. */
    public static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter DATE_TIME_FORMAT = DATE_TIME;

    /** ISO 8601 local date and time with milliseconds, "yyyy-MM-dd'T'HH:mm:ss.SSS", for URL tokens. */
    public static final DateTimeFormatter TIMESTAMP = ISODateTimeFormat.dateHourMinuteSecondMillis();

    public static final DateTimeFormatter TIMESTAMP_FORMAT = TIMESTAMP;

    private Formats() {
    }
}
