package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.signage.suatv.r413.local.R;

import app.core.DispatchRunnable;
import app.licence.LicenceCheckTask;
import app.licence.LicenceClickListener;
import app.licence.ShowHideAnimatorListener;
import app.licence.VisibilityAnimatorListener;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Manual licence check: the user enters the licence e-mail address and LicenceCheckTask asks the
 * licence server. The screen shows a progress view while the task runs, then either closes after
 * a success message or shows the form again with the failure on the field.
 */
public class LicenceCheckActivity extends Activity {
    public static final int NONE = 0;

    /**
     * The running check; null when none is running.
     */
    public LicenceCheckTask licenceController = null;

    public EditText keyInput;
    public View progressView;
    public View formView;
    public View messageView;

    /**
     * Closes the screen; posted after a successful check.
     */
    public final Runnable finishAction = new DispatchRunnable(this, 12);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        keyInput = (EditText) findViewById(R.id.licence_email);
        progressView = findViewById(R.id.licence_progress);
        formView = findViewById(R.id.licence_form);
        messageView = findViewById(R.id.licence_message);

        keyInput.setText(PlayerSettings.emailAddress);
        findViewById(R.id.licence_submit).setOnClickListener(new LicenceClickListener(this, 0));
        findViewById(R.id.licence_close).setOnClickListener(new LicenceClickListener(this, 1));
    }

    @Override
    public void onDestroy() {
        if (licenceController != null)
            licenceController.cancel(true);
        super.onDestroy();
    }

    /**
     * Fades in the progress view while busy, the success message after a successful check, and
     * the form otherwise; the listeners set the final visibility when each fade ends.
     */
    public void updateViews(boolean busy, boolean success) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        boolean showForm = !busy && !success;
        boolean showMessage = !busy && success;

        if (busy)
            progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(duration).alpha(busy ? 1 : 0)
                .setListener(new VisibilityAnimatorListener(this, busy ? View.VISIBLE : View.GONE, 0));

        if (showForm)
            formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(duration).alpha(showForm ? 1 : 0)
                .setListener(new VisibilityAnimatorListener(this, showForm ? View.VISIBLE : View.GONE, 1));

        if (showMessage)
            messageView.setVisibility(View.VISIBLE);
        messageView.animate().setDuration(duration).alpha(showMessage ? 1 : 0)
                .setListener(new ShowHideAnimatorListener(this, showMessage));
    }
}
