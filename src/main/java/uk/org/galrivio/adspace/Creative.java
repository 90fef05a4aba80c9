/*
 * Holds one ad creative's metadata as plain public fields and manages its local copy.
 * parseDuration turns an h:m:s time into seconds, and cacheFileName derives the storage key.
 * schedule hands a CreativeFetcher for that key to the XmdsReporter executor unless the file is
 * already stored.
 */
package uk.org.galrivio.adspace;

import app.core.FileStorage;

import android.content.Context;
import android.net.Uri;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeFieldType;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;
import org.joda.time.field.FieldUtils;
import org.joda.time.format.DateTimeFormatterBuilder;

import uk.org.galrivio.xmds.XmdsReporter;

/**
 * A creative served by the ad exchange.
 */
public final class Creative {
    public int width;
    public int height;
    public String idValue;
    public String mimeType;
    public String mediaType;
    public String url;
    public String clickThrough;
    public String type;
    public boolean active = false;
    public List trackingUrls;
    public String title;

    public int retryCount = 0;
    public int priority = 0;
    public LocalDateTime expiry;

    public String method = "";
    public String httpMethod = "GET";
    public int timeoutSeconds = 300;

    public boolean cached = false;
    public String duration;
    public String body = "";
    public boolean enabled = true;

    /** Download attempts. */
    public int attempts = 0;
    public final ArrayList impressionUrls = new ArrayList<>();
    public final ArrayList errorUrls = new ArrayList<>();

    /* URL of the wrapped ad, resolved when unwrapping. */
    public String unwrapUrl;
    public Point location;
    public String idField = "creativeId";

    /** Converts a colon separated time string into a number of seconds. */
    public static int parseDuration(String raw) {
        DateTimeFormatterBuilder parser = new DateTimeFormatterBuilder();
        parser.appendDecimal(DateTimeFieldType.hourOfDay(), 1, 2);
        parser.appendLiteral(":");
        parser.appendDecimal(DateTimeFieldType.minuteOfHour(), 1, 2);
        parser.appendLiteral(":");
        parser.appendDecimal(DateTimeFieldType.secondOfMinute(), 1, 2);
        // A string longer than eight characters, as in 00:01:30.500, is taken to carry a fraction,
        // so a dot and one to three millisecond digits are expected after the seconds.
        if (raw.length() > 8) {
            parser.appendLiteral(".");
            parser.appendDecimal(DateTimeFieldType.millisOfSecond(), 1, 3);
        }
        LocalTime time = parser.toFormatter().parseLocalDateTime(raw).toLocalTime();
        // Milliseconds since midnight are divided by 1000 and any fraction is dropped:
        // 00:01:30.500 gives 90500 ms and so 90 seconds.
        return Seconds.seconds(FieldUtils.safeToInt(new Duration(LocalTime.MIDNIGHT.getMillisOfDay(), time.getMillisOfDay()).getMillis() / 1000L)).getSeconds();
    }

    /** Downloads the creative unless it is already stored; force downloads it anyway. */
    public final void schedule(Context context, boolean force) {
        // With force false, an existing stored file ends the call. With force true the check is
        // skipped, and the fetcher then resumes or restarts depending on the stored length.
        if (!force && FileStorage.getInstance(context).hasFile(context, cacheFileName())) return;

        // The counter is raised before the fetch is queued, so it counts downloads started,
        // whether or not they later succeed.
        attempts++;
        CreativeFetcher fetcher = new CreativeFetcher(context, url, cacheFileName());
        fetcher.reporter = XmdsReporter.instance;

        fetcher.reporter.executor.execute(fetcher);
    }

    /** The stem names the cached record by identifier or by the basename of the URL. */
    public final String cacheFileName() {
        // With idField fileName the key uses the last URL path segment, so a URL ending in
        // media/clip.mp4 gives axe_clip.mp4; any other idField uses idValue.
        String stem = idField.equalsIgnoreCase("fileName")
                ? Uri.parse(url).getLastPathSegment()
                : idValue;
        return "axe_" + stem;
    }

    @Override
    public final String toString() {
        return title;
    }
}
