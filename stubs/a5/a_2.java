// Stand-in for the media library's base player: seek and is-playing.
package a5;

public abstract class a_2 {
    /** Seeks to the position in milliseconds. */
    public abstract void c(long positionMs);

    /** True when the player is ready and playing. */
    public abstract boolean b();
}
