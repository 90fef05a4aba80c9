/*
 * Checks the GenericDevice actions that depend on device ownership. installPackage refuses without
 * ownership; as owner it opens a PackageInstaller session, and the session's result comes back to
 * the player as its own broadcast. takeScreenshot broadcasts the action held in
 * PlayerSettings.screenShotIntent. setTimeZone sets the process default zone, or goes through
 * DevicePolicyManager once the app is device owner. tearDown clears the static screenshot intent
 * and restores the saved default zone, so no test leaks either to the next.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.xmds.PlayerSettings;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericDeviceTest {
    /**
     * Taken when the test object is built, before any test changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private GenericDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        device = new GenericDevice(app);
    }

    @After
    public void tearDown() {
        PlayerSettings.screenShotIntent = null;
        TimeZone.setDefault(zone);
    }

    /**
     * Marks the app's DeviceAdmin component as device owner in the DevicePolicyManager shadow;
     * only after this do install and time-zone calls take the owner paths.
     */
    private void becomeDeviceOwner() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(DeviceAdmin.getComponentName(app));
    }

    @Test
    public void upgradeInstallsThroughAnInstallerSessionOnlyAsDeviceOwner() throws Exception {
        File apk = new File(app.getCacheDir(), "update.apk");
        // The file only has to exist; the test checks the session that is opened and the
        // broadcast, not what gets installed.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        try {
            // neither device owner, system nor root: refused
            device.installPackage(apk, true);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("cannot continue"));
        }
        becomeDeviceOwner();
        device.installPackage(apk, true);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        // Exactly one session, opened in the app's own package name.
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        // the installer's answer comes back to the player as its own broadcast
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the one the session's success produced.
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals("uk.org.galrivio.player.INSTALL_COMPLETE", done.getAction());
        assertEquals(app.getPackageName(), done.getPackage());
    }

    @Test
    public void screenshotAndTimeZoneFollowTheSettingsAndOwnership() {
        // With no screenshot intent configured, takeScreenshot reports false.
        assertFalse(device.takeScreenshot());
        PlayerSettings.screenShotIntent = "com.example.CAPTURE";
        assertTrue(device.takeScreenshot());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent capture = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.example.CAPTURE", capture.getAction());
        // Besides its action, the capture broadcast must carry the flag bit tested here.
        assertTrue((capture.getFlags() & 0x01000000) != 0);

        device.setTimeZone("Asia/Tokyo");
        // Not device owner yet, so the zone goes into the JVM default, which tearDown restores.
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        becomeDeviceOwner();
        device.setTimeZone("Europe/Paris");
        // As owner the zone is handed to DevicePolicyManager and read back from its shadow.
        assertEquals("Europe/Paris", shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).getTimeZone());
    }
}
