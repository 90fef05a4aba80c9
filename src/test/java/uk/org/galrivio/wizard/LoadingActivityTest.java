package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.device.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(serial, PlayerSettings.hardwareKey);
        assertEquals(serial, PreferenceManager.getDefaultSharedPreferences(app).getString("hardwareKey", null));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                player.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

        // Later attempts change nothing once the key is kept.
        activity.onHardwareKeyResolved("other");
        assertEquals(serial, PlayerSettings.hardwareKey);
    }
}
