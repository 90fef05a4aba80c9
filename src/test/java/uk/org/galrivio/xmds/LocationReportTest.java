/*
 * Sends a screenshot, a location and one status value through XmdsReporter after registering with
 * the CmsStandIn server, then reads what the server wrote to its output folders. Submissions run
 * on the reporter's executor, so waitFor polls a folder until it holds the expected number of
 * files and none is empty. The status value is also checked on XmdsClient straight after it is
 * submitted.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cms.standin.CmsStandIn;
import soap.SoapService;

/** Screenshots, the location and single status values sent from the reporter's executor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationReportTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmsStandIn cms;

    @Before
    public void setUp() throws Exception {
        cms = new CmsStandIn(tmp.newFolder("content"), tmp.newFolder("output"), 0, "key1");
        cms.start();
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void screenshotAndStatusReachTheCms() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Clearing the probed versions keeps a version found for another server from being reused
        // here.
        SoapService.probedVersions.clear();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        p.edit().putString("serverAddress", cms.getAddress()).putString("serverKey", "key1").putString("hardwareKey", "hw1")
                .putString("screenShotSize", "320").commit();
        PlayerSettings.load(p, ctx, true);
        assertTrue(XmdsClient.register(ctx));

        XmdsReporter.submitScreenshot(new LocationReport(ctx, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888), 1));
        JSONObject location = new JSONObject().put("latitude", 53.8).put("longitude", -1.55);
        XmdsReporter.submit(new LocationReport(ctx, location));
        XmdsReporter.submitStatus(new LocationReport(ctx, "currentLayoutId", "7"));
        // submitStatus sets currentLayoutId on XmdsClient before the executor sends it, so this
        // holds without waiting.
        assertEquals("7", XmdsClient.currentLayoutId);

        File[] shots = waitFor("screenshots", 1);
        // Scaled to the width the CMS asked for.
        BufferedImage shot = ImageIO.read(shots[0]);
        assertEquals(320, shot.getWidth());
        // Scaling 640 by 360 to width 320 keeps the ratio: 360 × 320 / 640 = 180.
        assertEquals(180, shot.getHeight());
        String status = "";
        // Two submissions, and the stand-in's copy of the latest.
        for (File f : waitFor("status", 3)) {
            status += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        // The location and the status value may arrive in different files, so all are joined
        // before searching.
        assertTrue(status, status.contains("\"latitude\":53.8") && status.contains("\"currentLayoutId\":\"7\""));
    }

    private File[] waitFor(String kind, int count) throws Exception {
        File dir = new File(cms.outputDir, kind);
        // a file is listed as soon as the stand-in creates it, before its bytes are written
        for (int i = 0; i < 100 && (dir.listFiles() == null || dir.listFiles().length < count
                || Arrays.stream(dir.listFiles()).anyMatch(f -> f.length() == 0)); i++) {
            Thread.sleep(50);
        }
        // After at most 100 waits of 50 ms the count must be exact, so an extra file fails the
        // test as well.
        assertEquals(count, dir.listFiles().length);
        return dir.listFiles();
    }
}
