package uk.org.galrivio.player;

import android.app.Application;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

import org.joda.time.DateTime;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogcatLogger;
import uk.org.galrivio.log.Logger2;
import uk.org.galrivio.log.ServerLogger;

/**
 * The application: plants the loggers, starts crash reporting and holds the process-wide state
 * that the player, its receivers and its media read and write.
 */
public class PlayerApplication extends Application {
    /**
     * When a player screen last showed it was alive; set on resume and on each refresh, cleared
     * on pause. Null means no player screen is in the foreground.
     */
    public static volatile DateTime current = null;

    /**
     * When this process started.
     */
    public static volatile Date startDate = new Date();

    /**
     * Milliseconds added to the lead's ticks to bring them into this device's uptime clock.
     */
    public static volatile long syncOffset = 0;

    /**
     * Result of the last check that the CMS answers.
     */
    public static volatile boolean serverReachable = false;

    /**
     * Video decoder failures counted since the last reset.
     */
    public static final AtomicInteger decoderFailures = new AtomicInteger();

    // When the last sync message and the last XMR heartbeat arrived. Both start at process start,
    // so neither counts as overdue before it could have arrived.
    private static volatile DateTime syncTime = new DateTime();
    private static volatile DateTime xmrHeartbeatTime = new DateTime();

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reports go to the CMS through the CMS sender. ACRA's default plugin loader finds it
        // (META-INF/services/org.acra.sender.ReportSenderFactory) together with ACRA's collectors.
        ACRA.init(this, new CoreConfigurationBuilder());

        // Every Log2 call goes to logcat and, through the server logger, to the CMS.
        Log2.loggers = new Logger2[]{new LogcatLogger(), new ServerLogger(getApplicationContext())};
        Log2.setTag("PlayerApplication").verbose("onCreate: started at %s", startDate);
    }

    /**
     * Marks the player as alive now.
     */
    public static void refresh() {
        current = new DateTime();
    }

    /**
     * Called by the player's refresh task once startup is under way.
     */
    public static void notifyStarted() {
        refresh();
    }

    /**
     * True while a player screen is in the foreground.
     */
    public static boolean isRunning() {
        return current != null;
    }

    public static boolean isServerReachable() {
        return serverReachable;
    }

    public static boolean isXmdsAvailable() {
        return isServerReachable();
    }

    public static DateTime syncTime() {
        return syncTime;
    }

    /**
     * Records a sync message received now, with the offset between the lead's clock and ours.
     */
    public static void setSyncTime(long offset) {
        syncOffset = offset;
        syncTime = new DateTime();
    }

    /**
     * True when the last sync message is more than the given number of seconds old.
     */
    public static boolean isOlderThan(int seconds) {
        return syncTime.plusSeconds(seconds).isBeforeNow();
    }

    public static DateTime xmrHeartbeatTime() {
        return xmrHeartbeatTime;
    }

    /**
     * Records an XMR heartbeat received now.
     */
    public static void setXmrHeartbeatTime() {
        xmrHeartbeatTime = new DateTime();
    }
}
