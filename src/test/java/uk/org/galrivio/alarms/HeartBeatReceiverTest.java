/*
 * Fires HeartBeatReceiver twice and watches two outputs: HeartBeatEvent posts on the default
 * EventBus, which this test object collects, and activities started on the application shadow.
 * With PlayerApplication.current set, the receiver posts one beat, re-arms its alarm five minutes
 * ahead and starts nothing. With it null, no beat is posted and the Player activity is started,
 * which happens off the test thread and so is polled for.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.events.HeartBeatEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.PlayerApplication;

/** The heartbeat alarm: a beat for the running player, a relaunch for one that is gone. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatReceiverTest {
    /**
     * Filled by onEvent on whatever thread EventBus delivers on. The test reads its size after
     * each receive.
     */
    private final List<HeartBeatEvent> beats = new ArrayList<>();

    /**
     * EventBus finds this method by its onEvent name and its parameter type once register(this)
     * has been called.
     */
    public void onEvent(HeartBeatEvent event) {
        beats.add(event);
    }

    @After
    public void tearDown() {
        // PlayerApplication.current is static, so it is cleared even when an assertion fails, and
        // no running player is left for later tests.
        PlayerApplication.current = null;
    }

    @Test
    public void runningPlayerGetsABeatAndAGonePlayerIsRelaunched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        EventBus.getDefault().register(this);
        try {
            PlayerApplication.current = new DateTime();
            new HeartBeatReceiver().onReceive(app, new Intent());
            assertEquals(1, beats.size());
            ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
            // 5 * 60 * 1000 = 300000 ms past elapsed realtime. Exact equality relies on the test
            // clock not moving between the receive and this check.
            assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, next.triggerAtTime);
            assertNull(shadowOf(app).getNextStartedActivity());

            PlayerApplication.current = null;
            new HeartBeatReceiver().onReceive(app, new Intent());
            Intent relaunch = null;
            // The relaunch arrives asynchronously, so it is polled every 20 ms for up to 100
            // tries, about two seconds, before the assertion fails.
            for (int i = 0; i < 100 && relaunch == null; i++) {
                Thread.sleep(20);
                relaunch = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(relaunch);
            assertEquals("uk.org.galrivio.player.Player", relaunch.getComponent().getClassName());
            // Still one beat: a player that is gone gets a relaunch but no beat.
            assertEquals(1, beats.size());
        } finally {
            // Unregistering in finally keeps this instance off the default bus for other tests.
            EventBus.getDefault().unregister(this);
        }
    }
}
