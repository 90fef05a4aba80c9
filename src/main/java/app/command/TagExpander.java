package app.command;

import app.core.GeoManager;

import android.location.Location;

import androidx.fragment.app.x_2;

import app.format.Formats;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.IllegalInstantException;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.chrono.ISOChronology;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.Tag;

/**
 * Expands stock and configured tokens in command strings.
 *
 * <p>PlayerSettings tags use the canonical {@code [[name]]} syntax. Stock tokens use compact
 * single-bracket syntax: {@code [EPOCH]}, {@code [EPOCH+1800]},
 * {@code [EPOCH@HH:MM]}, {@code [UNIX_TIMESTAMP]}, {@code [TIMESTAMP]}, {@code [LAT]}, {@code [LNG]}.
 * Unknown or malformed stock tokens pass through unchanged.
 */
public abstract class TagExpander {

    /**
     * Matches either {@code [[name]]} (configured tag) or {@code [TOKEN]}
     * (stock token, optionally followed by a {@code +/-seconds} or {@code @HH:MM} suffix for
     * EPOCH). Group 1 holds configured tag names; groups 2-6 hold stock-token components.
     */
    public static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile(
                    "\\[\\[([A-Za-z0-9_\\-]{1,50})\\]\\]" + "|\\[([A-Z][A-Z0-9_]*)(?:([+-])(\\d+)|@(\\d{2}):(\\d{2}))?\\]");

    // Expands tags and tokens in a command field, encoding the values for its destination
    public static String expand(int expandFor, String in, long now) throws SubstitutionException {
        // Null, or text without '[', cannot hold a placeholder and is returned as is.
        if (in == null || in.indexOf('[') < 0) {
            return in;
        }
        // Matcher.appendReplacement takes a StringBuffer.
        StringBuffer result = new StringBuffer(in.length());
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(in);
        while (matcher.find()) {
            String resolved = matcher.group(1) != null
                    ? resolveTag(matcher.group(1), expandFor)
                    : resolveToken(matcher.group(2), matcher.group(3), matcher.group(4),
                            matcher.group(5), matcher.group(6), expandFor, now);
            // Skipping appendReplacement leaves the matched text in the span copied by the next
            // append, so it appears literally.
            if (resolved == null) {
                // unresolvable token: leave the literal text in the output
                continue;
            }
            // quoteReplacement keeps '$' and '\' in values from being read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(resolved));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static String resolveTag(String name, int expandFor)
            throws SubstitutionException {
        Tag tag;
        try {
            // Unlike stock tokens, a configured tag that is missing or empty fails the whole
            // expansion instead of passing through.
            tag = PlayerSettings.getTag(name);
        } catch (Exception e) {
            throw new SubstitutionException("no value for tag " + name);
        }
        String value = tag.value;
        if ((value == null) || (value.isEmpty())) {
            throw new SubstitutionException("empty value for tag " + name);
        }
        // Case 1 percent-encodes, case 2 JSON-escapes, and any other code returns the value raw.
        switch (x_2.c(expandFor)) {
            case 1: {
                try {
                    // URLEncoder turns spaces into '+'. A literal '+' is already "%2B", so only
                    // spaces become "%20": "a b+c" gives "a%20b%2Bc".
                    return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e1) {
                    throw new SubstitutionException("UTF-8 unavailable for URL encoding");
                }
            }
            case 2: {
                StringBuilder escaped = new StringBuilder(value.length() + 8);
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    switch (c) {
                        case '"': escaped.append("\\\""); break;
                        case '\\': escaped.append("\\\\"); break;
                        case '\b': escaped.append("\\b"); break;
                        case '\f': escaped.append("\\f"); break;
                        case '\n': escaped.append("\\n"); break;
                        case '\r': escaped.append("\\r"); break;
                        case '\t': escaped.append("\\t"); break;
                        default: {
                            if (c < 0x20) {
                                escaped.append(String.format("\\u%04x", (int) c));
                            } else {
                                escaped.append(c);
                            }
                            break;
                        }
                    }
                }
                return escaped.toString();
            }
        }
        return value;
    }

    /**
     * Resolves a compact {@code [TOKEN]} stock token. Returns the replacement text, or {@code null}
     * when the token is unknown or has invalid syntax, so the literal text is left untouched.
     */
    private static String resolveToken(String name, String operator, String offset,
            String atHour, String atMinute, int expandFor, long now) throws SubstitutionException {
        String raw;
        if ("EPOCH".equals(name)) {
            if (operator != null) {
                // EPOCH+seconds / EPOCH-seconds relative to now
                long delta;
                try {
                    // The offset is all digits, so parsing fails only beyond long range, and then
                    // the token stays literal.
                    delta = Long.parseLong(offset);
                } catch (NumberFormatException e) {
                    return null;
                }
                // Milliseconds are truncated to seconds. With now at 1,000,000,000,000 ms,
                // [EPOCH+1800] gives 1000001800.
                long epoch = "-".equals(operator) ? (now / 1_000L) - delta : (now / 1_000L) + delta;
                raw = String.valueOf(epoch);
            } else if (atHour != null) {
                // EPOCH@HH:MM, the next occurrence of that clock time
                int hour = Integer.parseInt(atHour);
                int minute = Integer.parseInt(atMinute);
                if (hour > 23 || minute > 59) {
                    return null;
                }
                raw = String.valueOf(nextTimeSeconds(now, hour, minute));
            } else {
                raw = String.valueOf(now / 1_000L);
            }
        } else if ((operator != null) || (atHour != null)) {
            // relative / @HH:MM suffixes are only valid on EPOCH
            return null;
        } else if ("UNIX_TIMESTAMP".equals(name)) {
            // milliseconds since the UNIX epoch
            raw = String.valueOf(now);
        } else if ("TIMESTAMP".equals(name)) {
            // formatted date and time
            raw = new LocalDateTime(now, ISOChronology.getInstance()).toString(Formats.TIMESTAMP_FORMAT);
        } else if ("LAT".equals(name) || "LNG".equals(name)) {
            Location location = GeoManager.hasFix ? GeoManager.lastAcceptedLocation : null;
            if (location == null) {
                // Without a fix, LAT and LNG expand to an empty string rather than staying
                // literal.
                raw = "";
            } else {
                raw = String.valueOf("LAT".equals(name) ? location.getLatitude() : location.getLongitude());
            }
        } else {
            // Unknown names stay literal.
            return null;
        }

        // Encode per destination: URL is percent-encoded, and JSON is escaped so it cannot break
        // the surrounding body.
        switch (x_2.c(expandFor)) {
            case 1:
                try {
                    return URLEncoder.encode(raw, "UTF-8").replace("+", "%20");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new SubstitutionException("UTF-8 unavailable for URL encoding");
                }
            case 2: {
                StringBuilder escaped = new StringBuilder(raw.length() + 8);
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    switch (c) {
                        case '"': escaped.append("\\\""); break;
                        case '\\': escaped.append("\\\\"); break;
                        case '\b': escaped.append("\\b"); break;
                        case '\f': escaped.append("\\f"); break;
                        case '\n': escaped.append("\\n"); break;
                        case '\r': escaped.append("\\r"); break;
                        case '\t': escaped.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                escaped.append(String.format("\\u%04x", (int) c));
                            } else {
                                escaped.append(c);
                            }
                            break;
                    }
                }
                return escaped.toString();
            }
            default:
                return raw;
        }
    }

    /**
     * Next occurrence of {@code hour:minute} (local wall-clock time) strictly after {@code nowMillis},
     * expressed in UNIX epoch seconds.
     *
     * <p>Tries today, then the next two calendar days.
     */
    private static long nextTimeSeconds(long nowMillis, int hour, int minute) {
        // Uses the JVM default zone, so results follow the device's zone setting.
        DateTimeZone zone = DateTimeZone.getDefault();
        LocalDate today = new LocalDate(nowMillis, ISOChronology.getInstance(zone));
        LocalTime time = new LocalTime(hour, minute, 0, 0, ISOChronology.getInstanceUTC());
        // Checks at most three days, starting today.
        for (int i = 0; i < 3; i++) {
            LocalDate day = today.plusDays(i);
            long candidate;
            try {
                // If the wall time falls in a DST gap for that day, the fallback instant for the
                // day is used instead.
                candidate = day.toLocalDateTime(time).toDateTime(zone).getMillis();
            } catch (IllegalInstantException e) {
                // the time falls in a DST gap
                candidate = zone.nextTransition(day.toDateTimeAtStartOfDay(zone).getMillis());
            }
            // Strictly later, so a time equal to now moves to the next day. At 10:30, @09:00 gives
            // tomorrow and @11:00 gives today.
            if (candidate > nowMillis) {
                return candidate / 1_000L;
            }
        }
        // no later occurrence found: fall back to the current time
        return nowMillis / 1_000L;
    }
}
