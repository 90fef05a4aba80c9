package app.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsReporter;

import app.quavalor.Utils;

/**
 * Reads video dimensions with MediaExtractor to decide whether a video is
 * heavy (at least 3840x2160 pixels). Results are cached by media id in a
 * bounded LruCache (max 50 entries).
 */
public abstract class VideoProbe {
    /** Max cached entries. */
    private static final int CACHE_SIZE = 50;

    /**
     * LRU-evicting probe result cache. LruCache synchronizes internally, so
     * no additional lock is needed.
     */
    public static final LruCache<Integer, Boolean> cache = new LruCache<>(CACHE_SIZE);

    /** Cumulative count of files whose video dims couldn't be read. */
    public static final AtomicInteger count = new AtomicInteger();

    /** Set once the alert about unmeasurable files has been raised. */
    public static volatile boolean probeWarned = false;

    /**
     * Appends TRUE and mediaId for the two trailing %s; a fmt with 2 args gives 4 args in total.
     */
    public static void logAssumedHeavy(Comparable mediaId, String fmt, Object... fmtArgs) {
        String format = Utils.concatThree("isHeavy: ", fmt, ", assuming heavy = %s, source = %s");
        Object[] extraArgs = {Boolean.TRUE, mediaId};
        Object[] args = new Object[fmtArgs.length + 2];
        System.arraycopy(fmtArgs, 0, args, 0, fmtArgs.length);
        System.arraycopy(extraArgs, 0, args, fmtArgs.length, 2);
        Log2.setTag("VideoProbe").warn(format, args);
    }

    /**
     * Returns the cached heavy flag for the mediaId, or null if it is not
     * cached (or the mediaId is not positive).
     *
     * Triggers no IO and no decoder instantiation — safe anywhere on the
     * main thread.
     */
    public static Boolean getCachedHeavy(int mediaId) {
        // Non-positive ids are never looked up and return null.
        if (mediaId <= 0)
            return null;

        // A hit also marks the entry most recently used, so lookups affect which entry the cache
        // drops next.
        Boolean isHeavy = cache.get(mediaId);
        if (isHeavy != null) {
            Log2.setTag("VideoProbe").verbose("isHeavy: mediaId %s cached, heavy = %s", mediaId, isHeavy);
        }

        return isHeavy;
    }

    /**
     * Returns whether the first video track has at least 3840x2160 pixels,
     * or null if there is no video track or its dimensions can't be read.
     */
    public static Boolean isHeavy(MediaExtractor extractor, Comparable logId) {
        int trackCount = extractor.getTrackCount();

        // Find the first video track
        for (int i = 0; i < trackCount; i++) {
            MediaFormat itemFormat = extractor.getTrackFormat(i);
            String mime = itemFormat.getString(MediaFormat.KEY_MIME);

            // Only the first video track decides the result; later tracks are not examined.
            if (mime != null && mime.startsWith("video/")) {
                if (!itemFormat.containsKey(MediaFormat.KEY_WIDTH)
                ||  !itemFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    logAssumedHeavy(logId, "video track %s (%s) has no dimensions", i, mime);
                    // Returns null, not true, although the log text states a heavy assumption.
                    return null;
                }
                int w = itemFormat.getInteger(MediaFormat.KEY_WIDTH);
                int h = itemFormat.getInteger(MediaFormat.KEY_HEIGHT);

                // Dimensions present but not positive.
                if (w <= 0 || h <= 0) {
                    logAssumedHeavy(logId, "video track %s (%s) is %sx%s", i, mime, w, h);
                    return null;
                }

                // 8294400 = 3840 x 2160
                boolean isHeavy = (long)w * h >= 8294400L;

                Log2.setTag("VideoProbe").verbose("isHeavy: %sx%s, heavy = %s, source = %s", w, h, isHeavy, logId);
                return isHeavy;
            }
        }

        // No video track in this file
        logAssumedHeavy(logId, "no video track in %s track(s)", trackCount);
        return null;
    }

    // Other names MediaWidget uses for the members of this class.
    public static Boolean getCached(int mediaId) { return getCachedHeavy(mediaId); }
    public static Boolean probe(MediaExtractor extractor, Comparable logId) { return isHeavy(extractor, logId); }
    public static void reportProbeFailure(Context context, Comparable logId) { countUnmeasurable(context, logId); }
    public static void log(Comparable logId, String fmt, Object... fmtArgs) { logAssumedHeavy(logId, fmt, fmtArgs); }
    public static void release(MediaExtractor extractor) { releaseQuietly(extractor); }

    public static void releaseQuietly(MediaExtractor extractor) {
        // Any exception from release is ignored.
        try { extractor.release(); } catch (Exception ignored) { }
    }

    /**
     * Count a file whose video dimensions couldn't be read and raise a
     * one-shot alert once the count reaches three.
     */
    public static synchronized void countUnmeasurable(Context context, Comparable logId) {
        // The count never resets and grows on every call, including calls with a null context.
        int n = count.incrementAndGet();
        // Alerts once the count reaches 3; a null context skips the alert, so a later call with a
        // context can still send it.
        if (n < 3 || probeWarned || context == null)
            return;

        // Set before sending, so a failed send is not retried.
        probeWarned = true;
        try {
            String description = "This display cannot measure video dimensions (" + n + " files). "
                + "Every video is being treated as 4K, which disables gapless transitions. "
                + "Last file: " + logId;
            XmdsReporter.sendAlert(context, "Video Probe", "both", null, description);
        } catch (Exception e) {
            Log2.setTag("VideoProbe").error("unmeasurable: unable to alert, e = %s", e.getMessage());
        }
    }
}
