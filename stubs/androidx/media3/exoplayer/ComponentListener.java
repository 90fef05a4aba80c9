// Stand-in for the media library's player component listener (ExoPlayerImpl.ComponentListener): follows the surface holder and texture view given to its player.
package androidx.media3.exoplayer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

/**
 * Takes only the surface holder and texture view callbacks, where the media library's component
 * listener also receives video, audio, text and metadata renderer events, audio focus and volume
 * changes.
 */
public final class ComponentListener implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
    private final ExoPlayerImpl player;

    public ComponentListener(ExoPlayerImpl player) {
        this.player = player;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (player.R) {
            player.C(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        player.v(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player.R) {
            player.C(null);
        }
        player.v(0, 0);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        Surface surface = new Surface(texture);
        player.C(surface);
        player.O = surface;
        player.v(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        player.v(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        player.C(null);
        if (player.O != null) {
            player.O.release();
            player.O = null;
        }
        player.v(0, 0);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
