package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PersistableBundle;

import app.data.DatabaseHelper;

import java.util.List;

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
}
