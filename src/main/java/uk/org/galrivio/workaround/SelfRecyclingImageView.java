package uk.org.galrivio.workaround;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView that lets go of its bitmap when it leaves the window, so a removed widget does not
 * keep a cached bitmap reachable. The bitmap itself is recycled by its cache entry.
 */
public class SelfRecyclingImageView extends ImageView {
    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setImageDrawable(null);
    }
}
