/*
 * Ties a media widget's visibility to a region transition animation. The media is shown when the
 * animation starts and hidden when it ends, and then the region's stopRunnable is posted 10 ms
 * later. Cancel and repeat do nothing.
 */
package app.core;

import android.animation.Animator;
import android.os.Handler;

import app.media.MediaWidget;
import uk.org.galrivio.log.Log2;

public final class RegionAnimatorListener implements Animator.AnimatorListener {
    public final LayoutRegion region;
    public final MediaWidget media;

    public RegionAnimatorListener(LayoutRegion region, MediaWidget media) {
        this.region = region;
        this.media = media;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // This is intentionally blank
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        Log2.setTag("XFA:Region").error("stop: Animation ended calling stop. %s", this.region.getDescription());
        this.media.setVisible(false);
        // new Handler() binds to the calling thread's looper, so the stop runs on the thread that
        // delivered the end callback.
        new Handler().postDelayed(this.region.stopRunnable, 10L);
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        // This is intentionally blank
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        Log2.setTag("XFA:Region").error("stop: Animation started. %s", this.region.getDescription());
        this.media.setVisible(true);
    }
}
