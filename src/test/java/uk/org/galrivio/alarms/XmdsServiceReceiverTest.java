/*
 * Checks XmdsServiceReceiver.schedule and onReceive against the alarm manager, the started
 * services and the default EventBus. schedule sets an alarm one PlayerSettings.collectIntervalMs
 * ahead, and when XmdsClient.lastSyncTime is null it also starts XmdsService at once. onReceive
 * posts one XmdsStartEvent and leaves a single alarm set at the current interval. The Starts
 * counter from NetworkReceiverTest counts the events.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsService;

/** The collection alarm: armed for one collect interval, and a first collection at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XmdsServiceReceiverTest {
    @Test
    public void alarmFollowsTheCollectInterval() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        PlayerSettings.collectIntervalMs = 120000;

        XmdsClient.lastSyncTime = null;
        XmdsServiceReceiver.schedule(ctx);
        assertEquals(XmdsService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The alarm is 120000 ms past elapsed realtime. peek leaves it queued, so the count of one
        // checked later means it was replaced, not added to.
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // When the alarm fires it asks for a collection and re-arms; a synced player starts none itself.
        XmdsClient.lastSyncTime = new LocalDateTime();
        PlayerSettings.collectIntervalMs = 60000;
        NetworkReceiverTest.Starts starts = new NetworkReceiverTest.Starts();
        EventBus.getDefault().register(starts);
        new XmdsServiceReceiver().onReceive(ctx, new Intent(ctx, XmdsServiceReceiver.class));
        EventBus.getDefault().unregister(starts);
        assertEquals(1, starts.count);
        // Still one alarm: re-arming replaced the earlier one instead of adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        XmdsServiceReceiver.schedule(ctx);
        // The service started at first was taken off the queue earlier, so null here means this
        // call started none because lastSyncTime is set.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
