/*
 * Sets a repeating alarm that posts a ScreenShotRequestEvent on the EventBus each time it fires.
 * No rescheduling is needed in onReceive.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.xmds.PlayerSettings;

import app.events.ScreenShotRequestEvent;

public class ScreenShotReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    public static void schedule(Context context) {
        // The first trigger is the current elapsed time, so a request fires at once. The repeat
        // interval is the setting in minutes times 60000L; for example, 15 gives 900,000 ms. The
        // long multiplier keeps large settings from overflowing an int. A repeat call replaces the
        // earlier alarm through the matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, ScreenShotReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Repeat every screenshot request interval, given in minutes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), (60000L * PlayerSettings.screenShotRequestInterval), pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Notify the interested event bus classes.
        EventBus.getDefault().post(new ScreenShotRequestEvent());

        // No need to reschedule, the alarm repeats.
    }
}
