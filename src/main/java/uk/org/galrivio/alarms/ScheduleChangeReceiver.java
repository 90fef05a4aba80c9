/*
 * Relays the broadcast as a CriteriaChangedEvent on the EventBus, with no other work.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import app.events.CriteriaChangedEvent;

public class ScheduleChangeReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 0;
    /**
     * Alias with the same value as REQUEST_CODE.
     */
    public static final int requestCode = REQUEST_CODE;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Notify the interested event bus classes.
        EventBus.getDefault().post(new CriteriaChangedEvent());
    }
}
