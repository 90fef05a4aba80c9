package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * This is just used to schedule the Start Player Receiver to run
 */
public class ReceiveBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Load the player settings from preferences.
        Context applicationContext = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);

        PlayerSettings.load(preferences, applicationContext, false);

        if (PlayerSettings.startOnBoot) {
            // Schedule an alarm to start the player on boot
            // The delay is specified from the setting startOnBootDelay
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, StartPlayerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // start the player X seconds after Elapsed RealTime (this works even if the device is sleeping).
            long delay = PlayerSettings.startOnBootDelay * 1000L;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }
}
