// Stand-in for the media library's player builder: context, renderers factory, video scaling mode and built flag.
package v0;

import android.content.Context;

public final class m_2 {
    public final Context context;
    public final a.c_2 renderersFactory;
    /** Video scaling mode: 1 scale to fit, 2 scale to fit with cropping. */
    public int j = 1;
    /** Set once the player has been built. */
    public boolean q;

    public m_2(Context context, a.c_2 renderersFactory) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.renderersFactory = renderersFactory;
    }
}
