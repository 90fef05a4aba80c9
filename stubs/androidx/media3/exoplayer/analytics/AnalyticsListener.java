// Stand-in for the media library's analytics listener: video decoder and renderer events.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AnalyticsListener {
    /** The first frame was rendered. */
    default void onRenderedFirstFrame() {
    }

    /** Frames were dropped. */
    default void onDroppedVideoFrames(int droppedFrames, long elapsedMs) {
    }

    /** A video decoder was initialised. */
    default void onVideoDecoderInitialized(long initializationDurationMs, String decoderName) {
    }

    /** The video input format changed; a null evaluation means a new decoder. */
    default void onVideoInputFormatChanged(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    /** Frames rendered. */
    default void m(int frameCount) {
    }
}
