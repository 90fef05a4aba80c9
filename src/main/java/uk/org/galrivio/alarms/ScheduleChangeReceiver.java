package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import k4.d;

import w6.CriteriaChangedEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Notify the interested event bus classes.
        d.b().e(new CriteriaChangedEvent());
    }
}
