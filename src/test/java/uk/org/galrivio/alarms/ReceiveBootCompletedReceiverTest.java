/*
 * Broadcasts ACTION_BOOT_COMPLETED to ReceiveBootCompletedReceiver after writing start-on-boot
 * settings to the default shared preferences. Clearing PlayerSettings.settingsLoaded before each
 * broadcast makes the receiver read those preferences. A startOnBootDelay of 90 therefore becomes
 * an ELAPSED_REALTIME_WAKEUP alarm 90000 ms ahead, whose broadcast PendingIntent targets
 * StartPlayerReceiver. With startOnBoot false, no alarm is set.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.xmds.PlayerSettings;

/** After boot the player is started by StartPlayerReceiver, the set delay later, unless start on boot is off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiveBootCompletedReceiverTest {
    @Test
    public void bootSchedulesThePlayerStartAfterTheDelay() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // The delay is stored as a string of seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("startOnBootDelay", "90").commit();

        // Each boot starts a fresh process, which has not read the settings yet.
        PlayerSettings.settingsLoaded = false;
        new ReceiveBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 90 s is 90000 ms past elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 90000, alarm.triggerAtTime);
        assertEquals(StartPlayerReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm sends a broadcast, not an activity start, so StartPlayerReceiver does the
        // configuring and the launch.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", false).commit();
        // Cancelling the first alarm means the null check below sees only what the second
        // broadcast schedules.
        alarmManager.cancel(alarm.operation);
        // Forces another read of the preferences so that startOnBoot=false is seen.
        PlayerSettings.settingsLoaded = false;
        new ReceiveBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms.getNextScheduledAlarm());
    }
}
