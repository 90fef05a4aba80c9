// Stand-in for the media library's video surface target: hands a surface to its player.
package androidx.media3.exoplayer;

import android.view.Surface;

public final class VideoSurfaceSink {
    public final ExoPlayerImpl player;

    public VideoSurfaceSink(ExoPlayerImpl player) {
        this.player = player;
    }

    public void setSurface(Surface surface) {
        player.C(surface);
    }
}
