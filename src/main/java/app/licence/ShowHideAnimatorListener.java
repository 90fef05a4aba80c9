/*
 * Shows or hides the licence screen's message view when an animation ends, so the view keeps its
 * current state until the animation has finished.
 */
package app.licence;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

public final class ShowHideAnimatorListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    /**
     * true makes the message visible and false makes it gone.
     */
    public final boolean visible;

    public ShowHideAnimatorListener(LicenceCheckActivity licenceCheckActivity, boolean visible) {
        this.activity = licenceCheckActivity;
        this.visible = visible;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // GONE also removes the message from the layout.
        this.activity.messageView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    }
}
