/*
 * Runs LicenceCheckActivity against a CmsStandIn server that refuses licence checks, starting from
 * preferences that already mark the display licensed. The test submits an empty field, then a
 * value, and polls the main looper until the activity drops its licenceController. It then checks
 * the error on the field, which views are visible, PlayerSettings, the licence state and the
 * single request the server recorded.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import cms.standin.CmsStandIn;

import com.signage.suatv.r413.local.R;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/** The manual licence check: the licence server refuses, so the screen shows the failure and the gate stays shut. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusedCheckShowsTheFailureOnTheField() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CmsStandIn cms = new CmsStandIn(tmp.newFolder("content"), tmp.newFolder("output"), 0);
        cms.start();
        try {
            // The stored licensed flag is set on purpose: isLicensed is asserted false once the
            // refusal arrives.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverAddress", cms.getAddress())
                    .putString("hardwareKey", "hw1").putBoolean("licensed", true).commit();
            PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);
            ActivityController<LicenceCheckActivity> controller = Robolectric.buildActivity(LicenceCheckActivity.class).setup();
            LicenceCheckActivity activity = controller.get();

            // An empty address is refused before any check starts.
            activity.keyInput.setText("");
            activity.findViewById(R.id.licence_submit).performClick();
            assertEquals(activity.getString(R.string.wizard_error_field_required), activity.keyInput.getError().toString());
            // licenceController stays null when validation fails, which shows no check was
            // started.
            assertNull(activity.licenceController);

            activity.keyInput.setText("owner@example.org");
            activity.findViewById(R.id.licence_submit).performClick();
            // While the check runs the progress view shows; the form comes back once it ends.
            assertEquals(View.VISIBLE, activity.progressView.getVisibility());
            // The check runs off the main thread and clears licenceController when done. Each turn
            // advances the looper 100 ms and sleeps 20 ms of real time, for at most 100 turns.
            for (int i = 0; i < 100 && activity.licenceController != null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            // Two more seconds of looper time let anything posted with a delay after the result
            // run before the views are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(activity.licenceController);
            assertEquals(activity.getString(R.string.licence_dialog_failed_post_trial), activity.keyInput.getError().toString());
            assertEquals(View.VISIBLE, activity.formView.getVisibility());
            assertEquals(View.GONE, activity.progressView.getVisibility());
            assertFalse(activity.isFinishing());
            // The value entered is kept as the email address even though the check failed.
            assertEquals("owner@example.org", PlayerSettings.emailAddress);
            assertFalse(XmdsClient.isLicensed(app, false));
            // Exactly one file in the server's licence folder means the click sent exactly one
            // request.
            assertEquals(1, new File(cms.outputDir, "licence").list().length);

            activity.findViewById(R.id.licence_close).performClick();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
        } finally {
            cms.stop();
        }
    }
}
