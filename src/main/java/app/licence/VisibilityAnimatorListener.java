/*
 * Applies a visibility value to one of the licence screen's views when an animation ends. Index 0
 * targets the progress view, and any other index targets the form view.
 */
package app.licence;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

public final class VisibilityAnimatorListener extends AnimatorListenerAdapter {
    public final int targetIndex;
    public final LicenceCheckActivity activity;
    /**
     * Passed to setVisibility unchanged, for example View.GONE.
     */
    public final int visibility;

    public VisibilityAnimatorListener(LicenceCheckActivity licenceCheckActivity, int visibility, int targetIndex) {
        this.targetIndex = targetIndex;
        this.activity = licenceCheckActivity;
        this.visibility = visibility;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        switch (this.targetIndex) {
            case 0:
                this.activity.progressView.setVisibility(this.visibility);
                return;
            default:
                this.activity.formView.setVisibility(this.visibility);
                return;
        }
    }
}
