// Stand-in for the media library's playback exception: its type (0 source, 1 renderer, 2 unexpected, 3 remote) and cause.
package androidx.media3.exoplayer;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Assertions;

public final class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;
    public static final int TYPE_REMOTE = 3;

    /** The type: one of the TYPE_ constants. */
    public final int f;

    public ExoPlaybackException(int type, Exception cause) {
        super(messageFor(type), cause);
        this.f = type;
    }

    private static String messageFor(int type) {
        switch (type) {
            case TYPE_SOURCE:
                return "Source error";
            case TYPE_RENDERER:
                return "Renderer error";
            case TYPE_REMOTE:
                return "Remote error";
            default:
                return "Unexpected runtime error";
        }
    }

    /** The source exception; only for a source error. */
    public Exception getSourceException() {
        Assertions.checkState(f == TYPE_SOURCE);
        return (Exception) getCause();
    }
}
