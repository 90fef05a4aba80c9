// Stand-in for a set-top box vendor's media SDK playback info: duration and position in milliseconds.
package sandbox;

public final class PlaybackInfo {
    /** Duration in milliseconds, 0 when not known. */
    public final long duration;
    public final long position;
    public final boolean playing;

    public PlaybackInfo(long duration, long position, boolean playing) {
        this.duration = duration;
        this.position = position;
        this.playing = playing;
    }
}
