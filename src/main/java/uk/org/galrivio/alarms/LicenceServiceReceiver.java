package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * The periodic licence check: each alarm asks the licence server again once the licence check
 * interval has passed since the last check.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean licensed = XmdsClient.isLicensed(appContext, true);
                    Log2.setTag("LicenceServiceReceiver").debug("onReceive: display is %s", licensed ? "licensed" : "not licensed");
                } finally {
                    pending.finish();
                }
            }
        }, "LicenceCheck").start();
    }

    /**
     * Sets the repeating licence alarm: first after delay seconds, then every licence check
     * interval. Same request code and intent as the settings screen uses, so one replaces the other.
     */
    public static void schedule(Context context, int delay) {
        Intent intent = new Intent(context, LicenceServiceReceiver.class);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long interval = Math.max(PlayerSettings.licenceCheckInterval, 60000);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay * 1000L, interval, broadcast);
    }
}
