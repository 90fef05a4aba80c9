package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.data.DatabaseHelper;
import app.errorreport.TextStreamReader;
import app.errorreport.TypefaceCompat;
import bytes.OutputBuffer;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.config.CoreConfiguration;
import org.acra.sender.SendingConductor;
import org.acra.util.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs through the manifest's application class, which sets ACRA going. */
@RunWith(RobolectricTestRunner.class)
public class CmsSenderTest {

    @Test
    public void crashReportBecomesAnErrorLineForTheCmsLog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("widget 12 failed"));

        // ACRA hands the stored report to its sending job; run the job's work as its service does
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // the job's service is one the manifest declares
        assertEquals(":acra", context.getPackageManager().getServiceInfo(jobs.get(0).getService(), 0).processName.replace(context.getPackageName(), ""));
        PersistableBundle extras = jobs.get(0).getExtras();
        CoreConfiguration config = IOUtils.INSTANCE.deserialize(CoreConfiguration.class, extras.getString("acraConfig"));
        new SendingConductor(context, config).sendReports(false, new Bundle(extras));

        try (Cursor c = DatabaseHelper.getInstance(context).getDatabase().query("log",
                new String[]{"category", "message"}, "method = ?", new String[]{CmsSender.TAG}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("error", c.getString(0));
            assertTrue(c.getString(1), c.getString(1).startsWith("Application crashed"));
            assertTrue(c.getString(1), c.getString(1).contains("IllegalStateException: widget 12 failed"));
        }
    }

    @Test
    public void textReadWithADeadlineEndsAtTheEndOfTheStreamOrAtTheDeadline() throws Exception {
        // a file (as /proc/self/cmdline is read) ends at its end, well before the deadline
        File file = File.createTempFile("cmdline", null);
        Files.write(file.toPath(), "uk.org.galrivio:acra\n".getBytes(StandardCharsets.UTF_8));
        TextStreamReader reader = new TextStreamReader(file);
        reader.timeoutMillis = 5000;
        assertEquals("uk.org.galrivio:acra\n", readWithin(reader, 4000));
        // a stream that never ends stops at the deadline, keeping what it gave
        TextStreamReader endless = new TextStreamReader(new InputStream() {
            @Override
            public int read() {
                return 'x';
            }

            @Override
            public int available() {
                return 1;
            }
        });
        endless.timeoutMillis = 100;
        assertTrue(readWithin(endless, 4000).startsWith("x"));
        // with the length prefix, the last character counts too
        assertFalse(TypefaceCompat.startsWith(new OutputBuffer(ByteBuffer.wrap(new byte[]{3, 'a', 'b', 'd'})), "abc", true));
        assertTrue(TypefaceCompat.startsWith(new OutputBuffer(ByteBuffer.wrap(new byte[]{3, 'a', 'b', 'c'})), "abc", true));
    }

    /** Reads on a thread of its own, so a read that never ends fails the test instead of hanging it. */
    private static String readWithin(TextStreamReader reader, long millis) throws Exception {
        FutureTask<String> read = new FutureTask<>(reader::readText);
        Thread thread = new Thread(read);
        thread.setDaemon(true);
        thread.start();
        return read.get(millis, TimeUnit.MILLISECONDS);
    }
}
