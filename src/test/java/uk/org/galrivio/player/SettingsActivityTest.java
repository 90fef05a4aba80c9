/*
 * Robolectric tests of the settings screen: each test seeds the default shared preferences, builds
 * SettingsActivity and reaches its PreferenceFragment through the content view. The first test
 * drives the activity's lifecycle and calls the preferences' change and click listeners directly.
 * It then checks the static PlayerSettings fields, the licence flag, the alarm manager and the
 * started activities. The second test checks that TimePreference reads and writes time windows as
 * "HH:mm". Both tests share the application's preferences and PlayerSettings' static state, and
 * setUp clears DeviceUtils.deviceControl before each one.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.device.DeviceUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.preferences.TimePreference;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/** The settings screen: the preferences, the licence preferences and the "HH:mm" time windows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SettingsActivityTest {
    /**
     * Gives each test a fresh empty directory to serve as the chosen library location; JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The screen and PlayerSettings.load both use this default preferences file, so values
        // written here are what the screen shows.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // This static is shared across tests; leaving it null builds the screen as for a device
        // with no display control of its own, which the missing brightness preference checks.
        DeviceUtils.deviceControl = null;
    }

    @Test
    public void changedSettingsAreLoadedWhenTheScreenCloses() {
        prefs.edit().putString("emailAddress", "owner@example.org").putString("displayName", "Hall").putBoolean("licensed", true).commit();
        // Loads the seeded values into PlayerSettings' static fields, so displayName starts as
        // "Hall" and a later change is seen only once the settings are reloaded.
        PlayerSettings.load(prefs, app, true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // setup() has already run create, start and resume, so the fragment is attached under the
        // content view by now.
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(PlayerApplication.isRunning());

        // Output settings only a device with its own display control applies are left out.
        assertNotNull(fragment.findPreference("serverAddress"));
        assertNull(fragment.findPreference("brightness"));
        assertEquals("Internal storage", ((ListPreference) fragment.findPreference("externalStorageLocation")).getEntries()[0]);

        // A new library location applies at once, other changes when the screen closes.
        String library = tmp.getRoot().getAbsolutePath();
        prefs.edit().putString("externalStorageLocation", library).commit();
        // Writing the key alone moves libraryPath, with no lifecycle step: for a root of /tmp/x
        // the path must start with /tmp/x/Android/data/. The actual path is the failure message.
        assertTrue(PlayerSettings.libraryPath, PlayerSettings.libraryPath.startsWith(library + "/Android/data/"));
        prefs.edit().putString("displayName", "Lobby").commit();
        // Still the loaded value, because the display name change waits for the screen to close.
        assertEquals("Hall", PlayerSettings.displayName);
        // Pausing and stopping is the close that reloads PlayerSettings, so displayName now reads
        // "Lobby" and the player no longer counts as running.
        controller.pause().stop();
        assertEquals("Lobby", PlayerSettings.displayName);
        assertFalse(PlayerApplication.isRunning());

        // A new licence code marks the display unlicensed until it is checked again; the same one does not.
        controller.start().resume();
        Preference code = fragment.findPreference("emailAddress");
        // Calling the listener with the code already stored leaves the licensed flag true.
        code.getOnPreferenceChangeListener().onPreferenceChange(code, "owner@example.org");
        assertTrue(XmdsClient.isLicensed(app, false));
        code.getOnPreferenceChangeListener().onPreferenceChange(code, "other@example.org");
        assertFalse(XmdsClient.isLicensed(app, false));

        // A new check interval reschedules the periodic licence check.
        Preference interval = fragment.findPreference("licenceCheckInterval");
        // The value is in seconds: 3600 becomes an alarm that repeats every 3600 × 1000 = 3600000
        // ms.
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3600");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(3600000L, alarm.interval);
        assertEquals(LicenceServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The licence check preference opens the licence check.
        Preference check = fragment.findPreference("licenceCheck");
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        // The started activity is checked only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LicenceCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timeWindowsAreKeptAsHoursAndMinutes() {
        // Seeded before the screen exists, so the preference parses this value when it is built.
        prefs.edit().putString("downloadStartWindow", "07:30").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        TimePreference start = (TimePreference) fragment.findPreference("downloadStartWindow");
        assertEquals(7, start.calendar.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, start.calendar.get(java.util.Calendar.MINUTE));

        // Set through the dialog: stored as "HH:mm", the form PlayerSettings reads.
        TimePreference end = (TimePreference) fragment.findPreference("downloadEndWindow");
        // Creates the dialog's picker, which must exist before its hour and minute are set.
        end.onCreateDialogView();
        end.picker.setCurrentHour(18);
        end.picker.setCurrentMinute(5);
        // A positive close persists the picked time; minute 5 is zero-padded, giving "18:05".
        end.onDialogClosed(true);
        assertEquals("18:05", prefs.getString("downloadEndWindow", null));
        // Reloading shows that PlayerSettings accepts the stored string unchanged.
        PlayerSettings.load(prefs, app, true);
        assertEquals("18:05", PlayerSettings.downloadEndWindow);
    }
}
