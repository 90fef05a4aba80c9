// Stand-in for the media library's player interface, with its builder.
package androidx.media3.exoplayer;

import android.content.Context;

public interface ExoPlayer {
    /** Stand-in for the player builder: context, renderers factory, video scaling mode and built flag. */
    final class Builder {
        public final Context context;
        public final DefaultRenderersFactory renderersFactory;
        /** Video scaling mode: 1 scale to fit, 2 scale to fit with cropping. */
        public int videoScalingMode = 1;
        /** Set once the player has been built. */
        public boolean buildCalled;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.renderersFactory = renderersFactory;
        }
    }
}
