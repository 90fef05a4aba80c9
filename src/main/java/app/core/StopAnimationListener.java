/*
 * Reacts only to the end of an animation. With taskId 0 the target is a LayoutRegion whose
 * stoppingMedia is stopped and released. With any other id the target is a WebViewWidget that is
 * told it is now visible. Start, cancel and repeat are ignored for both.
 */
package app.core;

import android.animation.Animator;

import app.media.WebViewWidget;
import uk.org.galrivio.log.Log2;

public final class StopAnimationListener implements Animator.AnimatorListener {
    public final int taskId;
    public final Object target;

    public StopAnimationListener(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        switch (this.taskId) {
            case 0:
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.taskId) {
            case 0:
                // The cast assumes id 0 is paired with a LayoutRegion; a wrong target fails here,
                // outside the try.
                LayoutRegion region = (LayoutRegion) this.target;
                try {
                    Log2.setTag("XFA:Region").error("stopWithTransition: Animation ended calling stop. %s", region.getDescription());
                    // If stoppingMedia is null or its stop throws, the exception is logged as a
                    // warning and the reset below does not run.
                    region.stoppingMedia.stop();
                    region.stoppingMedia = null;
                    return;
                } catch (Exception e) {
                    Log2.setTag("XFA:Region").warning("stopWithTransition: Exception calling stop on Animation End. e = %s", e.getMessage());
                    return;
                }
            default:
                ((WebViewWidget) this.target).notifyVisible();
                return;
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
        switch (this.taskId) {
            case 0:
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        switch (this.taskId) {
            case 0:
                return;
            default:
                return;
        }
    }

    private final void onRegionAnimationCancel(Animator animator) {
        // This is intentionally blank
    }

    private final void onRegionAnimationRepeat(Animator animator) {
        // This is intentionally blank
    }

    private final void onRegionAnimationStart(Animator animator) {
        // This is intentionally blank
    }

    private final void onWidgetAnimationCancel(Animator animator) {
        // This is intentionally blank
    }

    private final void onWidgetAnimationRepeat(Animator animator) {
        // This is intentionally blank
    }

    private final void onWidgetAnimationStart(Animator animator) {
        // This is intentionally blank
    }
}
