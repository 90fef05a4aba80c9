// Stand-in for the media library's default renderers factory: holds the context and the decoder-fallback flag.
package a;

import android.content.Context;

public final class c_2 {
    public final Context context;
    /** Decoder fallback enabled. */
    public boolean a_3;

    public c_2(Context context) {
        this.context = context;
    }
}
