/*
 * unsupportedReason looks up the media id in an LRU cache and otherwise probes the file. probe
 * reads the first video track through readVideoTrack, then walks the device's decoders for that
 * MIME type, deciding hardware status and size and rate fit for each. Results travel back in a
 * CriteriaManager whose store holds the reason and whose locked flag marks a definite verdict.
 * Only definite verdicts are cached. describeCapabilities builds the per-codec summary used in
 * logs and in the rejection reason.
 */
package app.media;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.LruCache;
import android.util.Range;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.CriteriaManager;
import uk.org.galrivio.log.Log2;

/**
 * Checks whether the first video track of a file can be decoded by a hardware decoder on this
 * device, taking the track's resolution (upright or rotated) and frame rate, if known, into account.
 * Definite verdicts are cached per media id.
 */
public abstract class VideoSupportCheck {
    private static final String TAG = "VideoSupportCheck";

    /**
     * Holds up to 50 media ids: an empty string means supported, any other string is the rejection
     * reason, and an absent key means not yet decided.
     */
    public static final LruCache<Integer, String> unsupportedCache = new LruCache<>(50);

    /**
     * @return a human-readable reason why the file cannot be decoded, or null if none was found.
     */
    public static String unsupportedReason(int mediaId, File file) {
        // Ids of 0 or below bypass the cache for both lookup and storage.
        String reason = mediaId > 0 ? unsupportedCache.get(mediaId) : null;

        if (reason != null) {
            Log2.setTag(TAG).debug("unsupportedReason: mediaId %s cached, %s", mediaId, "".equals(reason) ? "supported" : reason);
        }

        if (reason == null) {
            // A missing file yields a non-definite result, so it is not cached and the check is
            // repeated on the next call.
            CriteriaManager result = file.exists() ? probe(file) : new CriteriaManager(null, false);

            reason = (String) result.store;

            // Unreadable files, files with no hardware decoder for the type, and probe exceptions
            // are not definite and so are never cached.
            if (result.locked && mediaId > 0) {
                unsupportedCache.put(mediaId, reason == null ? "" : reason);
            }
        }

        // Maps the cached "supported" marker back to null for callers.
        return "".equals(reason) ? null : reason;
    }

    private static CriteriaManager probe(File file) {
        VideoTrackInfo track = readVideoTrack(file);

        if (track == null) {
            return new CriteriaManager(null, false);
        }

        try {
            List<String> rejectionReasons = new ArrayList<>();
            boolean foundHardwareDecoder = false;

            // REGULAR_CODECS lists the codecs meant for normal playback, leaving out those limited
            // to tunneled or secure use.
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo info : codecList.getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }

                for (String type : info.getSupportedTypes()) {
                    // A decoder can list several types; only those matching the track MIME,
                    // ignoring case, are checked.
                    if (!track.mime.equalsIgnoreCase(type)) {
                        continue;
                    }

                    MediaCodecInfo.VideoCapabilities vc = null;

                    // getCapabilitiesForType can throw for a type; such a decoder is skipped like
                    // one without video capabilities.
                    try {
                        MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(type);
                        vc = caps == null ? null : caps.getVideoCapabilities();
                    } catch (Exception ignored) {
                    }

                    if (vc == null) {
                        continue;
                    }

                    boolean isHardware = false;
                    boolean hardwareChecked = false;

                    if (Build.VERSION.SDK_INT >= 29) {
                        try {
                            isHardware = info.isHardwareAccelerated();
                            hardwareChecked = true;
                        } catch (Exception ignored) {
                        }
                    }

                    if (!hardwareChecked) {
                        // Older Android, or the API call failed: fall back to a name heuristic.
                        String lowerName = info.getName().toLowerCase();

                        // A name starting with one of these software prefixes, or containing
                        // ".sw.", is treated as software; for example c2.android.avc.decoder
                        // counts as software and any name without these markers counts as
                        // hardware.
                        isHardware = !lowerName.startsWith("omx.google.")
                                && !lowerName.startsWith("c2.android.")
                                && !lowerName.startsWith("omx.ffmpeg.")
                                && !lowerName.contains(".sw.");
                    }

                    // Both orientations are tried, so a 1080x1920 track also passes on a decoder
                    // that only accepts 1920x1080; with a known frame rate the rate is checked
                    // too.
                    boolean uprightOk = false;
                    boolean portraitOk = false;

                    try {
                        uprightOk = track.frameRate > 0
                                ? vc.areSizeAndRateSupported(track.width, track.height, track.frameRate)
                                : vc.isSizeSupported(track.width, track.height);
                    } catch (Exception ignored) {
                    }

                    try {
                        portraitOk = track.frameRate > 0
                                ? vc.areSizeAndRateSupported(track.height, track.width, track.frameRate)
                                : vc.isSizeSupported(track.height, track.width);
                    } catch (Exception ignored) {
                    }

                    Log2.setTag(TAG).debug("verdict: %s hw=%s upright=%s rotated=%s, %s (%s)",
                            info.getName(), isHardware, uprightOk, portraitOk,
                            describeCapabilities(info.getName(), vc), file.getName());

                    // The first hardware decoder that fits ends the search with a definite
                    // "supported", without examining later decoders.
                    if (isHardware && (uprightOk || portraitOk)) {
                        // True = cache the result, this file is known to be supported.
                        return new CriteriaManager(null, true);
                    }

                    // Software decoders never count, neither as a fit nor as a rejection.
                    if (isHardware) {
                        foundHardwareDecoder = true;
                        rejectionReasons.add(describeCapabilities(info.getName(), vc));
                    }
                }
            }

            if (!foundHardwareDecoder) {
                Log2.setTag(TAG).debug("unsupportedReason: no hardware decoder for %s", track.mime);
                return new CriteriaManager(null, false);
            }

            StringBuilder rejected = new StringBuilder();
            for (String r : rejectionReasons) {
                if (rejected.length() > 0) {
                    rejected.append(", ");
                }
                rejected.append(r);
            }

            // A video/avc 3840x2160 track at 59.94 fps gives "@60fps" and a reason like "This
            // display cannot decode video/avc 3840x2160@60fps. Rejected by: name (max 1920x1088
            // @60fps)."
            String rate = track.frameRate > 0 ? "@" + Math.round(track.frameRate) + "fps" : "";
            String reason = "This display cannot decode " + track.mime + " " + track.width + "x" + track.height + rate
                    + ". Rejected by: " + rejected + ".";

            Log2.setTag(TAG).error("unsupportedReason: %s (%s)", reason, file.getName());
            return new CriteriaManager(reason, true);
        } catch (Exception e) {
            Log2.setTag(TAG).debug("unsupportedReason: %s", e.getMessage());
            return new CriteriaManager(null, false);
        }
    }

    private static VideoTrackInfo readVideoTrack(File file) {
        MediaExtractor extractor = new MediaExtractor();

        try {
            extractor.setDataSource(file.getAbsolutePath());

            // Only the first video track decides: if it lacks a positive width and height, null is
            // returned without looking at later tracks.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);

                if (mime == null || !mime.startsWith("video/")) {
                    continue;
                }

                int width = 0;
                int height = 0;

                try {
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                } catch (Exception ignored) {
                }

                if (width > 0 && height > 0) {
                    double frameRate = 0;

                    // The frame rate may be stored as an integer or a float, so getInteger is
                    // tried first and getFloat after it fails; 0 means unknown and disables rate
                    // checks.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        try {
                            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                        } catch (Exception ignored) {
                            try {
                                frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                            } catch (Exception ignored2) {
                            }
                        }
                    }

                    return new VideoTrackInfo(mime, width, height, frameRate);
                }

                return null;
            }

            return null;
        } catch (Exception e) {
            Log2.setTag(TAG).debug("readVideoTrack: unable to read %s, %s", file.getName(), e.getMessage());
            return null;
        } finally {
            try {
                extractor.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static String describeCapabilities(String codecName, MediaCodecInfo.VideoCapabilities vc) {
        StringBuilder sb = new StringBuilder(codecName);

        try {
            // Takes the widest supported width and then the tallest height supported at that
            // width, for a result like "name (max 4096x2176 @30fps)".
            int maxWidth = vc.getSupportedWidths().getUpper();
            int maxHeight = vc.getSupportedHeightsFor(maxWidth).getUpper();

            sb.append(" (max ").append(maxWidth).append("x").append(maxHeight);

            try {
                Double rate = null;
                // The achievable rate is preferred, with the supported range as fallback; an
                // exception here drops only the rate, while a failure in the size lookup leaves
                // just the codec name.
                Range<Double> rateRange = vc.getAchievableFrameRatesFor(maxWidth, maxHeight);

                if (rateRange != null) {
                    rate = rateRange.getUpper();
                }

                if (rate == null) {
                    Range<Double> supported = vc.getSupportedFrameRatesFor(maxWidth, maxHeight);

                    if (supported != null) {
                        rate = supported.getUpper();
                    }
                }

                if (rate != null) {
                    sb.append(" @").append(Math.round(rate)).append("fps");
                }
            } catch (Exception ignored) {
            }

            sb.append(")");
        } catch (Exception ignored) {
        }

        return sb.toString();
    }
}
