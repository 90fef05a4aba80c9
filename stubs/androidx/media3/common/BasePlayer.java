// Stand-in for the media library's base player: seek and is-playing.
package androidx.media3.common;

public abstract class BasePlayer {
    /** Seeks to the position in milliseconds. */
    public abstract void seekTo(long positionMs);

    /** True when the player is ready and playing. */
    public abstract boolean isPlaying();
}
