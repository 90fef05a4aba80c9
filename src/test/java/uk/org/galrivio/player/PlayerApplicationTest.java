/*
 * Runs under the app's own PlayerApplication and checks that Log2 messages reach both logcat and
 * the CMS log table. Every level is written to logcat. The table, filled by XmdsReporter's worker
 * threads, gets only messages at or above PlayerSettings.logLevel as it stood at the time of the
 * call. queued polls the table until both expected rows are there and the reporter's executor is
 * idle.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

/** The application class plants the loggers and sets crash reporting going. */
@RunWith(RobolectricTestRunner.class)
public class PlayerApplicationTest {

    @Test
    public void log2CallsReachLogcatAndTheCmsLogQueue() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // There is no @Config application override, so Robolectric builds the application class
        // from the manifest.
        assertTrue(app instanceof PlayerApplication);
        assertTrue(ACRA.INSTANCE.isInitialised());

        // At error, the debug line below stays out of the CMS queue. At audit, info goes in but
        // verbose does not.
        PlayerSettings.logLevel = "error";
        Log2.setTag("XFA:Test").error("disk %s full", "sdcard");
        Log2.setTag("XFA:Test").debug("not for the CMS at the error level");
        PlayerSettings.logLevel = "audit";
        Log2.setTag("XFA:Test").info("audit %s", 1);
        Log2.setTag("XFA:Test").verbose("never for the CMS");

        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XFA:Test")) {
            logcat.add(item.type + " " + item.msg);
        }
        assertTrue(logcat.toString(), logcat.contains(Log.ERROR + " disk sdcard full"));
        // All four calls reach logcat, whatever the level.
        assertEquals(logcat.toString(), 4, logcat.size());

        // Rows are ordered by category, so audit comes before error.
        assertEquals("[audit audit 1, error disk sdcard full]", queued(app).toString());
    }

    /** The CMS log queue, once the reporter's threads have written it. */
    private static List<String> queued(Context app) throws Exception {
        List<String> rows = new ArrayList<>();
        // Up to 50 tries 50 ms apart, about 2.5 s. The loop stops early only when two rows are
        // present and no executor thread is still running, so a row that is still being written is
        // not missed.
        for (int i = 0; i < 50; i++) {
            rows.clear();
            try (Cursor c = DatabaseHelper.getInstance(app).getDatabase()
                    .query("log", new String[]{"category", "message"}, "method = ?", new String[]{"XFA:Test"}, null, null, "category")) {
                while (c.moveToNext()) {
                    rows.add(c.getString(0) + " " + c.getString(1));
                }
            }
            // The cast expects the reporter's executor to be a ThreadPoolExecutor. getActiveCount
            // gives the number of threads still running tasks.
            if (rows.size() >= 2 && ((java.util.concurrent.ThreadPoolExecutor) XmdsReporter.instance.executor).getActiveCount() == 0) {
                break;
            }
            Thread.sleep(50);
        }
        return rows;
    }
}
