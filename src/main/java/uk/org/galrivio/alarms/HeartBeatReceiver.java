package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;


import de.greenrobot.event.EventBus;

import uk.org.galrivio.player.PlayerApplication;

import app.events.HeartBeatEvent;

public class HeartBeatReceiver extends BroadcastReceiver {
    // Interval
    public static int interval = 5 * 60 * 1000; // 5 minutes.

    public static void schedule(Context context, int interval) {
        HeartBeatReceiver.interval = interval;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, HeartBeatReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, (SystemClock.elapsedRealtime() + interval), pendingIntent);
    }

    public static void scheduleAlarm(Context context, int interval) { schedule(context, interval); }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Ask the application if it is Running
        if (!PlayerApplication.isRunning()) {

            // If it is not, hand over to a background thread.
            BroadcastReceiver.PendingResult result = goAsync();
            Thread heartBeatTask = new Thread(new RelaunchTask(context.getApplicationContext(), context.getPackageName(), result), "XFA-HeartBeat");
            heartBeatTask.start();
            // Keep the heartbeat going while the player is relaunched.
            schedule(context, interval);
        } else {
            // Fire a heartbeat event.
            EventBus.getDefault().post(new HeartBeatEvent());
            // Schedule ourselves again in 5 minutes.
            schedule(context, 5 * 60 * 1000);
        }
    }
}
