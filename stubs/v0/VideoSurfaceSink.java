// Stand-in for the media library's video surface target: hands a surface to its player.
package v0;

import android.view.Surface;

public final class VideoSurfaceSink {
    public final b0_2 player;

    public VideoSurfaceSink(b0_2 player) {
        this.player = player;
    }

    public void setSurface(Surface surface) {
        player.C(surface);
    }
}
