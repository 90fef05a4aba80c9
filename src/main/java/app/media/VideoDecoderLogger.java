/*
 * Each log line ends with the tag given at construction. Most of the work is in the input-format
 * callback, which turns the decoder reuse evaluation into a short state, new, kept, kept
 * (reconfigured) or rebuilt, and names each set discard reason bit through orAppend.
 */
package app.media;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import uk.org.galrivio.log.Log2;

import app.quavalor.Utils;

/**
 * Logs video decoder and renderer events.
 */
public final class VideoDecoderLogger implements AnalyticsListener {
    /** Identifier appended to every message. */
    public final String tag;

    /**
     * A null id becomes an empty tag so messages do not end in the word null.
     */
    public VideoDecoderLogger(String id) { this.tag = id == null ? "" : id; }

    /** Append a flag name only if the bit is set; uses '+' as separator. */
    public static void orAppend(StringBuilder sb, int reuseResultMask, int flag, String name) {
        // With mask 520 (8 + 512) the calls below build mimeChanged+resolutionChanged; a flag
        // whose bit is clear adds nothing.
        if ((reuseResultMask & flag) == 0) return;
        if (sb.length() > 0) sb.append('+');
        sb.append(name);
    }

    @Override
    public final void onRenderedFirstFrame() {
        Log2.setTag("VideoDecoder").verbose("first frame rendered. %s", tag);
    }

    @Override
    public final void onDroppedVideoFrames(int droppedCount, long elapsedMs) {
        Log2.setTag("VideoDecoder").debug("dropped %s frames in %sms. %s", droppedCount, elapsedMs, tag);
    }

    @Override
    public final void onVideoDecoderInitialized(long elapsedMs, String decoderName) {
        Log2.setTag("VideoDecoder").verbose("decoder initialised: %s in %sms. %s", decoderName, elapsedMs, tag);
    }

    @Override
    public final void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuse) {
        String mime = format.m;

        String reuseState;
        // No evaluation means the decoder was newly created; result 3 counts as kept, 1 and 2 as
        // kept (reconfigured), and any other result, such as 0, as rebuilt.
        if (decoderReuse == null) {
            reuseState = "new";
        } else if (decoderReuse.result == 3) {
            reuseState = "kept";
        } else if (decoderReuse.result == 1 || decoderReuse.result == 2) {
            reuseState = "kept (reconfigured)";
        } else {
            // The decoder was rebuilt: list the names of the discard reason
            // bits that are set, in a fixed order.
            int mask = decoderReuse.discardReasons;
            StringBuilder reasons = new StringBuilder();

            orAppend(reasons, mask, 1, "reuseNotImplemented");
            orAppend(reasons, mask, 2, "workaround");
            orAppend(reasons, mask, 4, "appOverride");
            orAppend(reasons, mask, 8, "mimeChanged");
            orAppend(reasons, mask, 16, "operatingRateChanged");
            orAppend(reasons, mask, 32, "initDataChanged");
            orAppend(reasons, mask, 64, "maxInputSizeExceeded");
            orAppend(reasons, mask, 128, "drmSessionChanged");
            orAppend(reasons, mask, 256, "maxResolutionExceeded");
            orAppend(reasons, mask, 512, "resolutionChanged");
            orAppend(reasons, mask, 1024, "rotationChanged");
            orAppend(reasons, mask, 2048, "colorInfoChanged");

            String detail;
            // Bits above 2048 have no name: a mask of 4096 alone gives mask=4096, while 4097 gives
            // just reuseNotImplemented because unknown bits are dropped once any name was found.
            if (mask == 0) {
                detail = "no reason given";
            } else if (reasons.length() > 0) {
                detail = reasons.toString();
            } else {
                // Unknown bits: log the raw mask.
                detail = "mask=" + mask;
            }
            reuseState = Utils.appendTwoStrings(new StringBuilder("rebuilt ("), detail, ")");
        }
        // Width, height, frame rate and codecs are logged as the new Format holds them, next to
        // the reuse state built above.
        Log2.setTag("VideoDecoder").verbose("format: %s %sx%s @%sfps, codecs=%s, reuse=%s. %s",
            mime, format.width, format.height, format.frameRate, format.codecs,
            reuseState, tag);
    }

    @Override
    public final void m(int frameCount) {
        Log2.setTag("VideoDecoder").verbose("frames rendered: %s. %s", frameCount, tag);
    }
}
