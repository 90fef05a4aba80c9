/*
 * Drives the connect wizard under Robolectric against a local CmsStandIn server. setUp resets the
 * device and settings statics, starts ConfigActivity and takes the JavaScript bridge from its
 * WebView, and each test then calls that bridge as the page would. Calls that reach the network
 * run on a helper thread; afterwards the main looper is idled, so what the bridge posted back
 * (page scripts, the hand-off to Player) runs before the assertions. Settings live both in shared
 * preferences and in PlayerSettings statics, so tearDown puts back the collection minimum it
 * lowered and stops the server.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.device.DeviceUtils;
import app.licence.ConfigInterface;

import cms.standin.CmsStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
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
import org.robolectric.shadows.ShadowWebView;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The connect wizard: the page hands the CMS address, key and name to the bridge, which saves them, registers and hands back to the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CmsStandIn cms;
    private ActivityController<ConfigActivity> controller;
    private ConfigActivity activity;
    private ConfigInterface bridge;
    private String serial;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is built with the key "key", which every connect below passes back so
        // registration is accepted.
        cms = new CmsStandIn(tmp.newFolder("content"), tmp.newFolder("output"), 0, "key");
        cms.start();
        // Clearing the cached device control means the serial comes from a device control built
        // for this application, not one left by another test.
        DeviceUtils.deviceControl = null;
        // The register loop waits one collection interval a turn; the shortest one keeps the test short.
        PlayerSettings.minCollectIntervalMs = 5000;
        // load reads this "5" as seconds; with the minimum lowered to 5000 ms it survives, and it
        // is the 5 the page later receives in enterRegisterLoop(5).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("collectInterval", "5").commit();
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(app), app, true);
        serial = DeviceUtils.getDeviceControl(app).getSerialNumber();
        controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        activity = controller.get();
        // The activity registers the bridge on its WebView under the name "ConfigInterface"; the
        // tests call it directly instead of through page script.
        bridge = (ConfigInterface) shadowOf(activity.webView).getJavascriptInterface("ConfigInterface");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Puts back the minimum that setUp lowered, after the activity is torn down.
        PlayerSettings.minCollectIntervalMs = 30000;
        cms.stop();
    }

    @Test
    public void wizardSavesRegistersAndHandsBackToThePlayer() throws Exception {
        // A new player registers under its serial, which the page shows.
        assertEquals(serial, PlayerSettings.hardwareKey);

        // The page is the asset, and it calls the bridge by the name the activity gives it.
        ShadowWebView page = shadowOf(activity.webView);
        assertEquals("file:///android_asset/config.html", page.getLastLoadedUrl());
        // With the \A delimiter, Scanner returns the whole asset as one token.
        String html = new Scanner(app.getAssets().open("config.html"), "UTF-8").useDelimiter("\\A").next();
        // The page must call the bridge by the activity's name, define the functions the bridge
        // calls back, and carry the three field ids the saved settings use.
        assertTrue(html.contains("ConfigInterface.loaded()") && html.contains("ConfigInterface.manualConnect(")
                && html.contains("function showState(") && html.contains("function showMessage(") && html.contains("function enterRegisterLoop(")
                && html.contains("id=\"serverAddress\"") && html.contains("id=\"serverKey\"") && html.contains("id=\"displayName\""));

        // loaded() answers by loading a javascript: URL that calls showState with a JSON object,
        // which the shadow records as the last loaded URL.
        bridge.loaded();
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("javascript:showState(")
                && page.getLastLoadedUrl().contains("\"hardwareKey\":\"" + serial + "\"") && page.getLastLoadedUrl().contains("\"locked\":false"));

        // connect returns only after the bridge call ends, so the preferences and the server's
        // display list are already written here.
        connect(cms.getAddress(), "key", "Lobby");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(cms.getAddress(), prefs.getString("serverAddress", null));
        assertEquals("key", prefs.getString("serverKey", null));
        assertEquals("Lobby", prefs.getString("displayName", null));
        String display = cms.displays().getProperty(serial);
        // The server keeps displays as properties keyed by hardware key, so a value under the
        // serial beginning 1|Lobby| shows the display reached it with the name given.
        assertTrue(cms.displays().toString(), display != null && display.startsWith("1|Lobby|"));

        // The hand-off to Player is posted to run later; advancing the looper clock by 1100 ms
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Opened again on the configured player, the page shows the saved settings locked.
        ActivityController<ConfigActivity> again = Robolectric.buildActivity(ConfigActivity.class).setup();
        ((ConfigInterface) shadowOf(again.get().webView).getJavascriptInterface("ConfigInterface")).loaded();
        String state = shadowOf(again.get().webView).getLastLoadedUrl();
        // The second controller is torn down before the assertion, so a failing check does not
        // leave it running.
        again.pause().stop().destroy();
        assertTrue(state, state.contains("\"locked\":true") && state.contains("\"displayName\":\"Lobby\""));
    }

    @Test
    public void unansweredAddressIsNotSaved() throws Exception {
        int closed;
        // Binding port 0 takes a free port from the system. Closing the socket at once leaves a
        // port where nothing listens, so the connect attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        connect("http://127.0.0.1:" + closed, "key", "Lobby");
        String shown = shadowOf(activity.webView).getLastLoadedUrl();
        // The failure reaches the page through showMessage, called with true as its last argument.
        assertTrue(shown, shown.startsWith("javascript:showMessage(") && shown.endsWith(", true)"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("serverAddress", null));
        // The running settings stay as load left them, so a refused address changes neither
        // preferences nor PlayerSettings.
        assertEquals("", PlayerSettings.serverAddress);
    }

    @Test
    public void unauthorisedDisplayWaitsInTheRegisterLoop() throws Exception {
        // With auto-authorisation off, the server answers but leaves the display unauthorised, so
        // the bridge starts the page's register loop instead of handing back.
        cms.autoAuthorise = false;
        connect(cms.getAddress(), "key", "Lobby");
        // The 5 is the collection interval in seconds set in setUp.
        assertEquals("javascript:enterRegisterLoop(5)", shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once an administrator authorises the display, the loop hands back to the player.
        cms.authorise(serial);
        Intent player = null;
        // The loop asks the server again each interval on another thread, so the test sleeps real
        // time and advances the looper in 100 ms steps, giving up after 150 turns (about 15 s).
        for (int i = 0; i < 150 && player == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            player = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The page calls the bridge on its own thread; what the bridge posts then runs on the main thread. */
    private void connect(String address, String key, String name) throws Exception {
        // The join is capped at 30 s. The looper is idled only after the bridge thread ends, so
        // everything it posted is already queued.
        Thread page = new Thread(() -> bridge.manualConnect(address, key, name));
        page.start();
        page.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
