package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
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

import app.core.FileStorage;
import app.xmds.XmdsException;
import cms.standin.CmsStandIn;
import soap.SoapService;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/** A widget page fetched from the CMS into the library before the widget shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GetResourceTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CmsStandIn cms;

    @Before
    public void setUp() throws Exception {
        File content = tmp.newFolder("content");
        // The raw HTML is stored XML-escaped, so the later check for a literal <p>Hello</p> shows
        // that the page gets unescaped on its way into the library.
        Files.write(new File(content, "1.xlf").toPath(), ("<layout><region id=\"2\"><media id=\"5\" type=\"text\" duration=\"12\">"
                + "<raw>&lt;p&gt;Hello&lt;/p&gt;</raw></media></region></layout>").getBytes(StandardCharsets.UTF_8));
        cms = new CmsStandIn(content, tmp.newFolder("output"), 0, "key1");
        cms.start();
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void widgetPageLandsInTheLibraryOrTheCallFails() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // These statics outlive a single test, so they are reset before settings are loaded.
        SoapService.probedVersions.clear();
        PlayerSettings.libraryPath = null;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        p.edit().putString("serverAddress", cms.getAddress()).putString("serverKey", "key1").putString("hardwareKey", "hw1").commit();
        PlayerSettings.load(p, ctx, true);
        // Registration has to succeed before GetResourceTask runs, because the task talks to the
        // CMS through the registered client.
        assertTrue(XmdsClient.register(ctx));

        // The arguments name layout 1, region 2 and media "5", and the page is stored as
        // 1_2_5.html.
        XmdsReporter.execute(new GetResourceTask(ctx, 1, 2, "5", "1_2_5.html"));
        String page = new String(Files.readAllBytes(FileStorage.getFile(ctx, "1_2_5.html").toPath()), StandardCharsets.UTF_8);
        // duration="12" on the media element should show up as the DURATION=12 marker comment in
        // the stored page.
        assertTrue(page, page.contains("<!-- DURATION=12 -->") && page.contains("<p>Hello</p>"));

        // A widget the CMS does not know: the caller gets the fault, and the old page stays.
        File old = FileStorage.getFile(ctx, "1_2_9.html");
        // The page is written beforehand so the assertion below can show that a failed fetch
        // leaves it as it was.
        Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        try {
            XmdsReporter.execute(new GetResourceTask(ctx, 1, 2, "9", "1_2_9.html"));
            fail("a refused widget must raise XmdsException");
        } catch (XmdsException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No widget 9"));
        }
        assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
    }
}
