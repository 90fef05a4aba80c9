// Stand-in for the media library's analytics listener: video decoder and renderer events.
package w0;

import androidx.media3.common.Format;

public interface b_2 {
    /** The first frame was rendered. */
    default void a() {
    }

    /** Frames were dropped. */
    default void j(int droppedFrames, long elapsedMs) {
    }

    /** A video decoder was initialised. */
    default void f(long initializationDurationMs, String decoderName) {
    }

    /** The video input format changed; a null evaluation means a new decoder. */
    default void k(Format format, v0.f_2 decoderReuseEvaluation) {
    }

    /** Frames rendered. */
    default void m(int frameCount) {
    }
}
