/*
 * Each alarm broadcast posts an AdspaceEvent on the EventBus and then re-arms itself one day
 * later. The alarm uses ELAPSED_REALTIME, so it does not wake a sleeping device and fires at the
 * next wake after it falls due. 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.Log2;

import app.events.AdspaceEvent;

public class AdspaceExchangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log2.setTag("AdspaceExchangeReceiver").verbose("onReceive");

        // Notify the interested event bus classes.
        EventBus.getDefault().post(new AdspaceEvent());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The same request code and component match the earlier PendingIntent, so re-arming
        // replaces the alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Schedule alarm.
        int oneDayInMs = 1000 * 60 * 60 * 24;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + oneDayInMs), pendingIntent);
    }
}
