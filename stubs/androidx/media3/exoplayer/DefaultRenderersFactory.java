// Stand-in for the media library's default renderers factory: holds the context and the decoder-fallback flag.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public final Context context;
    /** Decoder fallback enabled. */
    public boolean enableDecoderFallback;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
