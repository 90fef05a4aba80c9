/*
 * Runs LoadingActivity until it settles on a hardware key. The first test uses the device's serial
 * and checks that the key lands in PlayerSettings and preferences, that Player is started with
 * CLEAR_TOP and SINGLE_TOP, and that a later key is ignored. The second gives an empty serial and
 * checks that the key falls back to a name-based UUID of the Android ID only once deadlineMillis
 * has passed. Both tests poll, since the key is resolved off the main thread.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.device.DeviceUtils;
import app.device.GenericDevice;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The loading screen finds the display's serial, keeps it as the hardware key and hands back to the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadingActivityTest {
    @Test
    public void serialBecomesTheHardwareKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceUtils.deviceControl = null;
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);
        String serial = DeviceUtils.getDeviceControl(app).getSerialNumber();

        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = controller.get();
        // Each turn sleeps 20 ms and drains the main looper so work posted by the resolving thread
        // runs; 100 turns cap the wait at about two seconds.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(serial, PlayerSettings.hardwareKey);
        assertEquals(serial, PreferenceManager.getDefaultSharedPreferences(app).getString("hardwareKey", null));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        // Masking with the two flags checks that both are set while ignoring any other flags on
        // the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                player.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // Later attempts change nothing once the key is kept.
        activity.onHardwareKeyResolved("other");
        assertEquals(serial, PlayerSettings.hardwareKey);
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutASerialTheAndroidIdServesOnceTheWaitIsOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An anonymous GenericDevice with an empty serial is installed as the cached device
        // control, so the activity has no serial to use.
        DeviceUtils.deviceControl = new GenericDevice(app) {
            @Override
            public String getSerialNumber() {
                return "";
            }
        };
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3d4");
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);

        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        LoadingActivity activity = controller.get();
        // After 1.5 s of real time nothing is resolved yet, because the fallback waits for
        // deadlineMillis.
        Thread.sleep(1500);
        assertFalse(activity.resolved.get());

        // With the deadline at 0 the wait is already over, so the fallback runs on the activity's
        // next check.
        activity.deadlineMillis = 0;
        // The expected key is UUID.nameUUIDFromBytes over the UTF-8 bytes of the Android ID set
        // above.
        String key = UUID.nameUUIDFromBytes("a1b2c3d4".getBytes("UTF-8")).toString();
        // The key is set off the main thread, so this polls PlayerSettings without idling the
        // looper.
        for (int i = 0; i < 100 && !key.equals(PlayerSettings.hardwareKey); i++) {
            Thread.sleep(20);
        }
        assertEquals(key, PlayerSettings.hardwareKey);
        controller.pause().stop().destroy();
    }
}
