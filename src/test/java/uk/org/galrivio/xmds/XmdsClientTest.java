/*
 * Exercises XmdsClient registration against CmsStandIn servers. setUp clears the static
 * registration state and probed versions, starts a server with key "key1" and stores hardware key
 * hw1. Each test writes display.properties into the server's content folder to choose the settings
 * the server hands back, and connect points PlayerSettings at the server with a given key. The
 * tests then check what register applied, what it refused and what the server recorded.
 * PlayerSettings, XmdsClient statics and preferences carry state from call to call within a test,
 * so the order of calls matters.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.CriteriaManager;
import app.licence.ConfigInterface;
import app.xmds.XmdsException;
import cms.standin.CmsStandIn;
import soap.SoapService;

/** Registration with the CMS and the settings it hands back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmdsClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private SharedPreferences prefs;
    private File content;
    private File output;
    private CmsStandIn cms;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        SoapService.probedVersions.clear();
        // registered and failedConnections are static and survive between tests, so each test
        // starts unregistered with no failures.
        XmdsClient.registered = false;
        XmdsClient.failedConnections = 0;
        content = tmp.newFolder("content");
        output = tmp.newFolder("output");
        cms = new CmsStandIn(content, output, 0, "key1");
        cms.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putString("hardwareKey", "hw1").commit();
        PlayerSettings.load(prefs, ctx, true);
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void manualConnectRegistersAndTakesTheSettings() throws Exception {
        // Next to settings the display takes, the file offers serverKey, hardwareKey, licensed and
        // licenceProvidedByCms, which it must ignore; the command.* and tag.* entries become a
        // named command and tag.
        Files.write(new File(content, "display.properties").toPath(), ("collectInterval=90\nstatsEnabled=0\n"
                + "screenShotRequestInterval=15\nserverKey=other\nhardwareKey=hwX\nlicensed=1\nlicenceProvidedByCms=1\n"
                + "command.reboot=reboot now\nvalidation.reboot=ok\ntag.city=Leeds\n").getBytes(StandardCharsets.UTF_8));
        // The scheduler is shut down in finally, so no task the bridge queued keeps running after
        // the test.
        ConfigInterface config = new ConfigInterface(ctx, null, new CriteriaManager());
        try {
            config.manualConnect(cms.getAddress(), "key1", "Lobby");
        } finally {
            config.scheduler.shutdownNow();
        }

        assertTrue(XmdsClient.lastStatusMessage, XmdsClient.isRegistered());
        assertTrue(read(new File(output, "displays.properties")).contains("hw1=1|Lobby|"));
        assertEquals("7", prefs.getString("cmsVersion", ""));
        // collectInterval is in seconds: 90 becomes 90000 ms.
        assertEquals(90000, PlayerSettings.collectIntervalMs);
        assertFalse(PlayerSettings.statsEnabled);
        assertEquals(15, PlayerSettings.screenShotRequestInterval);
        assertEquals("reboot now", PlayerSettings.getCommand("reboot").commandString);
        assertEquals("Leeds", PlayerSettings.getTag("city").value);
        // What belongs to the display alone is not taken from the CMS, the licence least of all.
        assertEquals("key1", PlayerSettings.serverKey);
        assertEquals("hw1", PlayerSettings.hardwareKey);
        assertFalse(PlayerSettings.licenceProvidedByCms);
        assertEquals(3, LicenceCheck.getState(ctx));
    }

    @Test
    public void refusedRegistrations() throws Exception {
        // A wrong key makes the server answer with a fault.
        connect("wrong");
        assertFalse(XmdsClient.register(ctx));
        assertEquals("Server key incorrect", XmdsClient.lastStatusMessage);
        // Each failed call counts one connection failure: register makes the count 1 and
        // requiredFiles makes it 2.
        assertEquals(1, XmdsClient.failedConnections);
        try {
            XmdsClient.requiredFiles(ctx);
            fail("a fault must raise XmdsException");
        } catch (XmdsException e) {
            assertEquals("Server key incorrect", e.getMessage());
        }
        assertEquals(2, XmdsClient.failedConnections);
        // Every third failure in a row cycles the Wi-Fi when the CMS asked for that.
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that cycling it shows as enabled afterwards.
        wifi.setWifiEnabled(false);
        PlayerSettings.restartWifiOnConnectionFailure = true;
        // This is the third failure in a row, so with restartWifiOnConnectionFailure set the Wi-Fi
        // is cycled and ends enabled.
        assertFalse(XmdsClient.register(ctx));
        assertTrue(wifi.isWifiEnabled());

        // A display the CMS has not authorised yet waits, and takes no settings.
        Files.write(new File(content, "display.properties").toPath(), "collectInterval=90\n".getBytes(StandardCharsets.UTF_8));
        cms.autoAuthorise = false;
        // The key is now right, but auto-authorisation is off.
        connect("key1");
        assertFalse(XmdsClient.register(ctx));
        assertTrue(XmdsClient.lastStatusMessage.contains("awaiting Authorisation from an Administrator in the CMS"));
        // The 90 seconds offered are not applied; the interval stays at 300000 ms.
        assertEquals(300000, PlayerSettings.collectIntervalMs);
        // The server answered, so the failure count resets even though registration is refused.
        assertEquals(0, XmdsClient.failedConnections);
        // none of its commands or tags either: asking for one finds none
        try {
            PlayerSettings.getCommand("reboot");
            fail("no command is stored");
        } catch (NoSuchElementException expected) {
        }
        try {
            PlayerSettings.getTag("city");
            fail("no tag is stored");
        } catch (NoSuchElementException expected) {
        }
        cms.authorise("hw1");
        // Once authorised, the same call registers and takes the 90 seconds.
        assertTrue(XmdsClient.register(ctx));
        assertEquals(90000, PlayerSettings.collectIntervalMs);
    }

    @Test
    public void movesToTheCmsItIsSentTo() throws Exception {
        CmsStandIn next = new CmsStandIn(tmp.newFolder("next"), tmp.newFolder("nextOutput"), 0, "key2");
        next.start();
        try {
            // newCmsAddress and newCmsKey direct the display to the second server with key2.
            Files.write(new File(content, "display.properties").toPath(), ("newCmsAddress=" + next.getAddress()
                    + "\nnewCmsKey=key2\n").getBytes(StandardCharsets.UTF_8));
            connect("key1");
            assertTrue(XmdsClient.register(ctx));
            // The first register takes the move from the first server. The second registers at the
            // new address, where the display then appears.
            assertTrue(XmdsClient.register(ctx));
            assertEquals(next.getAddress(), PlayerSettings.serverAddress);
            assertEquals("key2", PlayerSettings.serverKey);
            assertTrue(read(new File(next.outputDir, "displays.properties")).contains("hw1=1|"));
        } finally {
            next.stop();
        }
    }

    private void connect(String key) {
        // load reads preferences, so the new address and key take effect only after it runs.
        prefs.edit().putString("serverAddress", cms.getAddress()).putString("serverKey", key).commit();
        PlayerSettings.load(prefs, ctx, true);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
