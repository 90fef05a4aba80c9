/*
 * Calls ConfigurePlayerReceiver and StartPlayerReceiver directly with hand-built intents and
 * checks the static PlayerSettings fields they write. Each test reloads PlayerSettings from the
 * default shared preferences before it sends anything. The first test shows the order the receiver
 * needs: a cmsAddress without a cmsKey is ignored while hardwareKey and licenceKey are still
 * stored, an address and key together configure the player, and broadcasts after that are ignored.
 * The second test checks that StartPlayerReceiver both configures the player and starts the Player
 * activity.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.DeviceUtils;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;

/** Setting up an unconfigured player by broadcast: address and key together, once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurePlayerReceiverTest {
    @Test
    public void configuresOnlyAnUnconfiguredPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // PlayerSettings holds static fields, so they are loaded from preferences before the
        // broadcasts and every assertion reads back what the receivers wrote.
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);

        // An address without its key is not taken; the hardware key and licence code are.
        new ConfigurePlayerReceiver().onReceive(app, new Intent().putExtra("cmsAddress", "http://127.0.0.1:9")
                .putExtra("hardwareKey", "hw7").putExtra("licenceKey", "ABC-123"));
        assertEquals("", PlayerSettings.serverAddress);
        assertEquals("hw7", PlayerSettings.hardwareKey);
        // The licenceKey extra ends up in PlayerSettings.emailAddress, not in a field with its own
        // name.
        assertEquals("ABC-123", PlayerSettings.emailAddress);

        new ConfigurePlayerReceiver().onReceive(app, new Intent().putExtra("cmsAddress", "http://127.0.0.1:9").putExtra("cmsKey", "k"));
        assertEquals("http://127.0.0.1:9/xmds.php", PlayerSettings.xmdsUrl);
        assertEquals("k", PlayerSettings.serverKey);
        // Configuring alone opens no activity. Only StartPlayerReceiver launches the player, as
        // the second test shows.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once configured, later broadcasts change nothing.
        new ConfigurePlayerReceiver().onReceive(app, new Intent().putExtra("cmsAddress", "http://127.0.0.1:8").putExtra("cmsKey", "x"));
        assertEquals("k", PlayerSettings.serverKey);
    }

    @Test
    public void startPlayerConfiguresAndLaunches() {
        Application app = RuntimeEnvironment.getApplication();
        // Both statics are cleared before the broadcast. A null PlayerApplication.current is what
        // HeartBeatReceiverTest uses for a player that is not running.
        DeviceUtils.deviceControl = null;
        PlayerApplication.current = null;
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);

        new StartPlayerReceiver().onReceive(app, new Intent().putExtra("cmsAddress", "http://127.0.0.1:9").putExtra("cmsKey", "k"));
        assertEquals("k", PlayerSettings.serverKey);
        // The launched activity is matched by its class name as a string, so renaming Player
        // breaks this assertion.
        assertEquals("uk.org.galrivio.player.Player", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
