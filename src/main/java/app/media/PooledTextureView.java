/*
 * Keeps the first SurfaceTexture this view receives and a Surface built on it, passes that Surface
 * to a VideoSurfaceSink listener, and puts the same texture back when the view is attached to a
 * window again. onSurfaceTextureDestroyed returns false, so the framework leaves the texture
 * alive. releaseRetained, also reached through recycle, frees the surface and texture once.
 */
package app.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import uk.org.galrivio.log.CompositeLogger;
import uk.org.galrivio.log.Log2;
import androidx.media3.exoplayer.VideoSurfaceSink;

public final class PooledTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public VideoSurfaceSink listener;

    /**
     * Set by releaseRetained and never cleared, so later release calls do nothing and
     * onAttachedToWindow stops reattaching.
     */
    public boolean released;
    public SurfaceTexture texture;
    public Surface surface;

    public PooledTextureView(Context context) {
        super(context);
    }

    public void releaseRetained() {
        if (released)
            return;
        released = true;

        listener = null;

        // Each release has its own try, so a failure on the surface still lets the texture be
        // released; errors are only logged.
        try {
            if (surface != null)
                surface.release();
        } catch (Exception x) {
            CompositeLogger log = Log2.setTag("PooledTextureView");
            log.error("releaseRetained: surface: %s", x.getMessage());
        }

        try {
            if (texture != null)
                texture.release();
        } catch (Exception x) {
            CompositeLogger log = Log2.setTag("PooledTextureView");
            log.error("releaseRetained: texture: %s", x.getMessage());
        }

        surface = null;
        texture = null;
    }

    public void recycle() {
        releaseRetained();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (texture == null)
            return;

        if (released)
            return;

        // Skips the call when the view already holds this texture, so setSurfaceTexture is not
        // given the texture it already has.
        if (getSurfaceTexture() == texture)
            return;

        // Reattach the retained texture so playback survives the view being detached
        try {
            setSurfaceTexture(texture);
        } catch (Exception x) {
            CompositeLogger log = Log2.setTag("PooledTextureView");
            log.error("onAttachedToWindow: cannot reinstate texture: %s", x.getMessage());
        }
    }

    @Override public void onSurfaceTextureAvailable(
            SurfaceTexture st, int width, int height
    ) {
        // Only the first texture is kept; later callbacks are ignored while one is retained, so
        // the sink keeps the same Surface.
        if (texture == null) {
            texture = st;
            surface = new Surface(texture);
            CompositeLogger log = Log2.setTag("PooledTextureView");
            log.verbose("onSurfaceTextureAvailable: retained, %sx%s", width, height);
            // The sink is told only if one is set at this moment; a sink assigned later is not
            // given the surface by this method.
            VideoSurfaceSink listener = this.listener;
            if (listener != null)
                listener.setSurface(surface);
        }
    }

    @Override public void onSurfaceTextureSizeChanged(
            SurfaceTexture surface, int width, int height
    ) {
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
