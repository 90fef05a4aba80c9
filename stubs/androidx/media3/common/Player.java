// Stand-in for the media library's player interface, for its listener: first frame, error and playback state (1 idle, 2 buffering, 3 ready, 4 ended).
package androidx.media3.common;

public interface Player {
    /** The player's listener (Player.Listener). */
    interface Listener {
        /** The first video frame was rendered. */
        default void onRenderedFirstFrame() {
        }

        /** Playback failed. */
        default void onPlayerError(PlaybackException error) {
        }

        /** The playback state changed. */
        default void onPlaybackStateChanged(int playbackState) {
        }
    }
}
