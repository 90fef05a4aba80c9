/*
 * Checks the periodic licence check started by a broadcast to LicenceServiceReceiver. It sends the
 * hardware key and licence code to the CmsStandIn server and, when refused, leaves the display
 * unlicensed despite a stored licensed flag. The test waits on the licenceLastCheck preference,
 * which the check writes when it finishes, then reads the one recorded request. Finally it removes
 * the code and calls runLicenceCheck directly.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cms.standin.CmsStandIn;
import uk.org.galrivio.alarms.LicenceServiceReceiver;

/** The licence gate: the licence server refuses, and nothing else opens the gate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenceCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmsStandIn cms;

    @Before
    public void setUp() throws Exception {
        cms = new CmsStandIn(tmp.newFolder("content"), tmp.newFolder("output"), 0);
        cms.start();
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void periodicCheckLeavesTheDisplayUnlicensed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A "licensed" mark left from before and a licence code: the due check must still ask.
        p.edit().putString("serverAddress", cms.getAddress()).putString("hardwareKey", "hw1")
                .putString("emailAddress", "ABC-123").putBoolean("licensed", true).commit();
        PlayerSettings.load(p, ctx, true);

        // The alarm's broadcast, delivered as the system delivers it (asynchronous receivers included).
        ctx.registerReceiver(new LicenceServiceReceiver(), new IntentFilter("licence.alarm"), Context.RECEIVER_NOT_EXPORTED);
        ctx.sendBroadcast(new Intent("licence.alarm"));
        // Idling the main looper delivers the broadcast, but the receiver's work goes on off the
        // main thread, hence the poll below.
        ShadowLooper.idleMainLooper();
        // licenceLastCheck stays 0 until the check records its time; this waits up to 100 times
        // 100 ms.
        for (int i = 0; i < 100 && p.getLong("licenceLastCheck", 0L) == 0L; i++) {
            Thread.sleep(100);
        }

        File[] asked = new File(cms.outputDir, "licence").listFiles();
        // One file means the due check asked the server exactly once.
        assertEquals(1, asked.length);
        String request = new String(Files.readAllBytes(asked[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(request, request.contains("\"hardwareKey\":\"hw1\"") && request.contains("\"licenceCode\":\"ABC-123\""));
        assertFalse(XmdsClient.isLicensed(ctx, false));
        assertEquals(3, LicenceCheck.getState(ctx));

        // Without a licence code neither check can succeed.
        p.edit().remove("emailAddress").commit();
        PlayerSettings.load(p, ctx, true);
        // With no email address there is no licence code, so runLicenceCheck returns false and the
        // display state is NOT_LICENSED.
        assertFalse(XmdsClient.runLicenceCheck(ctx));
        assertEquals(LicenceCheck.NOT_LICENSED, XmdsClient.getDisplayState(ctx));
    }
}
