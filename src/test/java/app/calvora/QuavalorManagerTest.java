package app.calvora;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.joda.time.LocalDateTime;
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

    @Test
    public void clockIsSetTheGenericWayWhenTheDeviceServiceCannot() throws Exception {
        ShadowLog.stream = System.out;
        Log2.loggers = new Logger2[]{new LogcatLogger()};
        Application app = RuntimeEnvironment.getApplication();
        QuavalorManager manager = new QuavalorManager(app);
        manager.setTime(new LocalDateTime(2026, 12, 16, 10, 20, 30));
        manager.destroy();
        manager.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        boolean dateRun = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GenericDevice")) {
            dateRun |= item.msg.contains("date 1216102026.30");
        }
        assertTrue(dateRun);
    }
}
