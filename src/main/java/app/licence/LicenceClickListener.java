/*
 * Handles the licence screen's two buttons. Mode 0 validates the entered email and starts a
 * LicenceCheckTask; any other mode closes the screen. Clicks are ignored while the activity holds
 * a task, so only one check runs at a time.
 */
package app.licence;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.suatv.r413.local.R;

import uk.org.galrivio.wizard.LicenceCheckActivity;

public final class LicenceClickListener implements View.OnClickListener {
    public final int mode;
    public final LicenceCheckActivity activity;

    public LicenceClickListener(LicenceCheckActivity licenceCheckActivity, int mode) {
        this.mode = mode;
        this.activity = licenceCheckActivity;
    }

    @Override
    public final void onClick(View v) {
        LicenceCheckActivity licenceCheckActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (licenceCheckActivity.licenceController == null) {
                    // Clears any error left by the previous attempt before the input is checked
                    // again.
                    licenceCheckActivity.keyInput.setError(null);
                    String obj = licenceCheckActivity.keyInput.getText().toString();
                    boolean z = true;
                    // Empty or null input shows the required-field error, focuses the field and
                    // starts no task.
                    if (Strings.isNullOrEmpty(obj)) {
                        licenceCheckActivity.keyInput.setError(licenceCheckActivity.getString(R.string.wizard_error_field_required));
                        licenceCheckActivity.keyInput.requestFocus();
                        z = false;
                    }
                    if (z) {
                        // The views switch to the in-progress state before the task is created and
                        // run.
                        licenceCheckActivity.updateViews(true, false);
                        licenceCheckActivity.licenceController = new LicenceCheckTask(licenceCheckActivity, obj);
                        licenceCheckActivity.licenceController.execute(new Void[]{null});
                        return;
                    }
                    return;
                }
                return;
            default:
                licenceCheckActivity.finish();
                return;
        }
    }
}
