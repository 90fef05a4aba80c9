// Stand-in for the media library's player listener: first frame, error and playback state (1 idle, 2 buffering, 3 ready, 4 ended).
package o0;

public interface d0_2 {
    /** The first video frame was rendered. */
    default void a() {
    }

    /** Playback failed. */
    default void c(a0_2 error) {
    }

    /** The playback state changed. */
    default void t(int playbackState) {
    }
}
