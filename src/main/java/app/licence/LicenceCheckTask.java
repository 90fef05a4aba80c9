/*
 * Runs a licence check in the background with the email entered on the licence screen. It saves
 * the email, reloads the settings, tries the remote check and falls back to the local one. It then
 * stores the result in XmdsClient and picks an error text based on the licence state. On the UI
 * thread the result clears the activity's task reference and updates the views. The screen then
 * either closes after 1.5 seconds or shows the error on the input field.
 */
package app.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.signage.suatv.r413.local.R;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

public final class LicenceCheckTask extends AsyncTask {
    public String errorMessage;
    public final LicenceCheckActivity activity;
    public final String email;

    public LicenceCheckTask(LicenceCheckActivity licenceCheckActivity, String str) {
        this.activity = licenceCheckActivity;
        this.email = str;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        Void[] voidArr = (Void[]) objArr;
        Context applicationContext = this.activity.getApplicationContext();
        // This value is used only in the log line below.
        boolean u = XmdsClient.isLicensed(applicationContext, false);
        Log2.getLogger("LicenceCheckActivity").info("Starting manual licence check with email address %s, display is %s", this.email, u ? "licenced" : "not licenced");
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("emailAddress", this.email);
        edit.apply();
        // Settings are reloaded from the preferences just written, before either check runs.
        PlayerSettings.load(defaultSharedPreferences, this.activity.getApplicationContext(), true);
        boolean z = false;
        try {
            if (LicenceChecker.checkRemote(this.activity.getApplicationContext())) {
                z = true;
            }
        } catch (Exception e) {
            Log2.getLogger("LicenceCheckActivity").error("Remote Licence failed, e = %s", e.getMessage());
        }
        // The local check runs only when the remote check returned false or threw.
        if (!z) {
            try {
                z = LicenceChecker.checkLocal(this.activity.getApplicationContext());
            } catch (Exception e) {
                Log2.getLogger("LicenceCheckActivity").error("Local Licence failed, e = %s", e.getMessage());
            }
        }
        Context applicationContext1 = this.activity.getApplicationContext();
        // The result is stored while holding the XmdsClient class lock.
        synchronized (XmdsClient.class) {
            XmdsClient.setLicensed(applicationContext1, z, true);
        }
        if (!z) {
            // errorMessage is set only on failure: one text for the "trial" state and the other
            // for any other state.
            if (XmdsClient.licenceState.equals("trial")) {
                this.errorMessage = this.activity.getString(R.string.licence_dialog_failed_trial);
            } else {
                this.errorMessage = this.activity.getString(R.string.licence_dialog_failed_post_trial);
            }
        }
        return Boolean.valueOf(z);
    }

    @Override
    public final void onCancelled() {
        LicenceCheckActivity licenceCheckActivity = this.activity;
        // Clearing licenceController lets LicenceClickListener start a new check, because it
        // starts one only while this field is null.
        licenceCheckActivity.licenceController = null;
        licenceCheckActivity.updateViews(false, false);
    }

    @Override
    public final void onPostExecute(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        LicenceCheckActivity licenceCheckActivity = this.activity;
        licenceCheckActivity.licenceController = null;
        licenceCheckActivity.updateViews(false, booleanValue);
        if (booleanValue) {
            // onPostExecute runs on the main thread, so this Handler posts finishAction there
            // after 1500 ms.
            new Handler().postDelayed(this.activity.finishAction, 1500L);
        } else {
            this.activity.keyInput.setError(this.errorMessage);
            this.activity.keyInput.requestFocus();
        }
    }
}
