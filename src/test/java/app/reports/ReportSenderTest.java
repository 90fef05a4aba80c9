/*
 * Tests that log lines and layout plays, queued as rows in the "log" and "stat" tables, are sent
 * to a CMS server started for each test on a local address and are deleted once accepted. setUp
 * resets the static DatabaseHelper and SoapService state, starts the server with key "key1",
 * stores its address and keys in the default preferences, loads PlayerSettings and registers. Each
 * test queues rows through XmdsReporter, Log2 or play(), waits for the asynchronous inserts, and
 * runs ReportSender. It then reads the newest file the server wrote under output/log or
 * output/stats. ReportSender with 1 sends the stat rows, since the second test runs only that and
 * the stat table empties.
 */
package app.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import cms.standin.CmsStandIn;
import report.ErrorReport;
import soap.SoapService;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/** Log lines and proof of play queued in the database and sent to the CMS. */
@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {
    /**
     * Gives each test new content and output folders for the server, which the rule removes after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private SharedPreferences prefs;
    private CmsStandIn cms;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The previous test's helper is closed before being dropped, so the next getInstance opens
        // a new one.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
        }
        DatabaseHelper.instance = null;
        // A static collection that outlives a test; clearing it keeps one test's entries from
        // reaching the next test's server.
        SoapService.probedVersions.clear();
        cms = new CmsStandIn(tmp.newFolder("content"), tmp.newFolder("output"), 0, "key1");
        cms.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // "key1" must match the key the server was started with, or the server refuses the calls,
        // as the second test shows.
        prefs.edit().putString("serverAddress", cms.getAddress()).putString("serverKey", "key1")
                .putString("hardwareKey", "hw1").commit();
        // PlayerSettings is static and takes its values only from this load, so it must follow the
        // commit.
        PlayerSettings.load(prefs, ctx, true);
        assertTrue(XmdsClient.register(ctx));
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    @Test
    public void queuedLinesAndPlaysReachTheCms() throws Exception {
        // The application's logger hands log lines to the CMS queue, information only at audit level.
        XmdsReporter.report(new ErrorReport(ctx, "App Start", "both", null, "started"), false);
        Log2.setTag("XFA:Test").error("disk <full>");
        // The level is still at its default here, so this info line is never queued; the
        // assertFalse below checks that.
        Log2.setTag("XFA:Test").info("only at audit level");
        PlayerSettings.logLevel = "audit";
        Log2.setTag("XFA:Test").info("audit line");
        play(7, 30, 0);
        // Three rows: the App Start event, the error line and the audit line.
        waitForRows("log", 3);
        waitForRows("stat", 1);
        // logLevel is static, so it is put back before the next test.
        PlayerSettings.logLevel = "error";

        new ReportSender(ctx, 0).run();
        new ReportSender(ctx, 1).run();

        String log = latest("log");
        // The ErrorReport built with a null ref is written with ref="".
        assertTrue(log, log.contains("category=\"event\" type=\"both\" method=\"App Start\" ref=\"\">started</trace>"));
        // The angle brackets in the message arrive escaped as XML.
        assertTrue(log, log.contains("category=\"error\"") && log.contains(">disk &lt;full&gt;</trace>"));
        assertTrue(log, log.contains("category=\"audit\"") && log.contains(">audit line</trace>"));
        assertFalse(log.contains("only at audit level"));
        String stats = latest("stats");
        assertTrue(stats, stats.contains("type=\"layout\"") && stats.contains("layoutid=\"7\"") && stats.contains("duration=\"30\""));
        // Accepted rows are deleted from both tables.
        assertEquals(0, rows("log") + rows("stat"));
    }

    @Test
    public void unsentRowsWaitAndHourlyPlaysAreSummed() throws Exception {
        play(7, 30, 0);
        // Both plays are of layout 7, ending at 10:30:00 and 10:29:20 the same day. That puts both
        // in the 10:00 hour, so hourly aggregation gives 30 + 20 = 50 seconds over 2 plays.
        play(7, 20, 40);
        waitForRows("stat", 2);

        // A CMS that refuses the call keeps the rows for the next collection.
        prefs.edit().putString("serverKey", "wrong").commit();
        PlayerSettings.load(prefs, ctx, true);
        new ReportSender(ctx, 1).run();
        assertEquals(2, rows("stat"));
        // After the refusal no row is left marked as processing, so the next run picks all of them
        // up.
        assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(ctx).getDatabase(), "stat", "processing != 0"));

        prefs.edit().putString("serverKey", "key1").putString("aggregationLevel", "Hourly").commit();
        PlayerSettings.load(prefs, ctx, true);
        new ReportSender(ctx, 1).run();
        assertEquals(0, rows("stat"));
        String stats = latest("stats");
        // Splitting on "<stat " gives one more piece than there are stat elements, so 1 here means
        // one merged element.
        assertEquals(1, stats.split("<stat ").length - 1);
        assertTrue(stats, stats.contains("duration=\"50\" count=\"2\""));
    }

    @Test
    public void rowsMarkedWhenTheAppDiedGoWithTheNextStart() throws Exception {
        XmdsReporter.report(new ErrorReport(ctx, "App Start", "both", null, "before the crash"), false);
        play(7, 30, 0);
        waitForRows("log", 1);
        waitForRows("stat", 1);
        // The process dies while sending: the rows keep their marks.
        DatabaseHelper.getInstance(ctx).getDatabase().execSQL("UPDATE log SET processing = 1");
        DatabaseHelper.getInstance(ctx).getDatabase().execSQL("UPDATE stat SET processing = 1");
        DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;

        // New senders take rows left marked by a dead process as well as unmarked ones.
        new ReportSender(ctx, 0).run();
        new ReportSender(ctx, 1).run();
        assertTrue(latest("log").contains(">before the crash</trace>"));
        assertTrue(latest("stats").contains("layoutid=\"7\""));
        assertEquals(0, rows("log") + rows("stat"));
    }

    /** A layout run, stored as the display manager stores it. */
    private void play(int layoutId, int seconds, int endedSecondsAgo) {
        Report r = new Report(ctx, 1, layoutId);
        // The fixed 10:30 end time keeps the plays in the same hour, whenever the test runs.
        r.endTime = new LocalDateTime().withTime(10, 30, 0, 0).minusSeconds(endedSecondsAgo);
        r.startTime = r.endTime.minusSeconds(seconds);
        r.reporter = XmdsReporter.instance;
        // The row is stored on the reporter's executor, not on this thread, which is why the tests
        // call waitForRows.
        r.reporter.executor.execute(r);
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(ctx).getDatabase(), table);
    }

    private void waitForRows(String table, int count) throws Exception {
        // Polls up to 100 times 50 ms, five seconds in all.
        for (int i = 0; i < 100 && rows(table) < count; i++) {
            Thread.sleep(50);
        }
        // The extra pause lets any write still in progress finish before the test reads or sends.
        Thread.sleep(200);
        assertTrue(rows(table) >= count);
    }

    private String latest(String kind) throws Exception {
        File[] files = new File(cms.outputDir, kind).listFiles();
        // Takes the last file name in sorted order. If no file was written, the array is empty and
        // indexing fails.
        Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }
}
