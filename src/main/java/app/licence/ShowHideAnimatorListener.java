package app.licence;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

public final class ShowHideAnimatorListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final boolean visible;

    public ShowHideAnimatorListener(LicenceCheckActivity licenceCheckActivity, boolean visible) {
        this.activity = licenceCheckActivity;
        this.visible = visible;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // 0 and 8 are View.VISIBLE and View.GONE; GONE also removes the message from the layout.
        this.activity.messageView.setVisibility(this.visible ? 0 : 8);
    }
}
