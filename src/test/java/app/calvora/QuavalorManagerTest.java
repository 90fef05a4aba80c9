package app.calvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.rdm.QuavalorStandIn;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogcatLogger;
import uk.org.galrivio.log.Logger2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuavalorManagerTest {

    @Before
    public void setUp() {
        // the manager of the bound service is kept across instances
        app.quavalor.QuavalorManager.instance = null;
    }

    @Test
    public void clockIsSetTheGenericWayWhenTheDeviceServiceCannot() throws Exception {
        // Echoing logs to stdout and using the logcat logger puts Log2 output into ShadowLog,
        // where the test looks for it.
        ShadowLog.stream = System.out;
        Log2.loggers = new Logger2[]{new LogcatLogger()};
        Application app = RuntimeEnvironment.getApplication();
        QuavalorManager manager = new QuavalorManager(app);
        manager.setTime(new LocalDateTime(2026, 12, 16, 10, 20, 30));
        // Destroying first and then awaiting lets the queued clock task finish before the log is
        // read.
        manager.destroy();
        manager.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        boolean dateRun = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GenericDevice")) {
            // The expected argument is built from the set time: month, day, hour, minute and year,
            // then the seconds after the dot.
            dateRun |= item.msg.contains("date 1216102026.30");
        }
        assertTrue(dateRun);
    }

    @Test
    public void serialTimeZoneAndClockGoThroughTheBoundDeviceService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the board's device service, registered for the intent the manager binds, as the host does
        QuavalorStandIn service = new QuavalorStandIn("QV-0007");
        Intent bind = new Intent("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE").setPackage("com.quavalor.shadow");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.quavalor.shadow", "QuavalorService"), service);
        QuavalorManager manager = new QuavalorManager(app);
        // Idling the main looper delivers the bind's connection callback to the manager.
        shadowOf(Looper.getMainLooper()).idle();
        final String[] serial = new String[1];
        // The serial is read off the main thread and bounded by a 10 s join; if the call never
        // returns, serial[0] stays null and the assert fails.
        Thread reader = new Thread(() -> serial[0] = manager.getSerialNumber());
        reader.start();
        reader.join(10000);
        assertEquals("QV-0007", serial[0]);
        manager.setTimeZone("Europe/Oslo");
        manager.setTime(new LocalDateTime(2026, 12, 16, 10, 20, 30));
        manager.executor.shutdown();
        manager.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Europe/Oslo", service.values.get("time zone"));
        assertEquals(new LocalDateTime(2026, 12, 16, 10, 20, 30).toDate(), service.values.get("time"));
    }
}
