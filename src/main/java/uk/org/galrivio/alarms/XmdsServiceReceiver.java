package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.CompositeLogger;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsService;

import app.events.XmdsStartEvent;

/**
 * Posts a sync event and reschedules itself after the collect interval.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        final CompositeLogger log = Log2.setTag("XmdsServiceReceiver");
        log.verbose("onReceive");

        // Notify the interested event bus classes.
        EventBus.getDefault().post(new XmdsStartEvent());

        // Reschedule the alarm.
        configureAlarm(context);
    }

    /**
     * Sets the collection alarm. The first call in a run of the app also starts a collection at
     * once, as the alarm first fires only after the collect interval.
     */
    public static void schedule(Context context) {
        configureAlarm(context);
        if (XmdsClient.lastSyncTime == null) {
            XmdsService.start(context);
        }
    }

    synchronized public static void configureAlarm(Context context) {
        final CompositeLogger log = Log2.setTag("XmdsServiceReceiver");
        log.verbose("configureAlarm: change to %s", PlayerSettings.collectIntervalMs);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, XmdsServiceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + PlayerSettings.collectIntervalMs), pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (SystemClock.elapsedRealtime() + PlayerSettings.collectIntervalMs), pendingIntent);
        }
    }
}
