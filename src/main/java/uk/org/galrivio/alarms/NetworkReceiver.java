/*
 * On each connectivity broadcast, logs the network state and the no-connectivity and failover
 * extras. When the device is connected, it posts an XmdsStartEvent, but only if the last sync is
 * older than the collect interval. Disconnection is only logged.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import app.device.DeviceUtils;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

import app.events.XmdsStartEvent;

/**
 * Network receiver class, picks up on network changes
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        DeviceUtils.logNetworkState(context);

        // Pick up any extras
        Bundle extras = intent.getExtras();
        boolean noConnection = false;
        boolean failover = false;
        // Broadcasts without extras are treated as neither no-connectivity nor failover.
        if (extras != null) {
            noConnection = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            failover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        }

        // How are we?
        if (DeviceUtils.isNetworkConnected(context)) {
            Log2.setTag("NetworkReceiver").debug("Network change: connected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", noConnection, failover);

            // Handle connection change by triggering a sync.
            LocalDateTime now = new LocalDateTime();
            LocalDateTime earliestSyncDate = now.minusMillis(PlayerSettings.collectIntervalMs);

            // Syncs only when the last sync predates now minus the collect interval. For example,
            // with a 5-minute interval and a sync 3 minutes ago, the cutoff is 5 minutes ago,
            // which is not after the last sync, so nothing is posted. When no sync has happened
            // yet, a year ago stands in as the last sync, so the event is posted.
            if (earliestSyncDate.isAfter((null != XmdsClient.lastSyncTime) ? XmdsClient.lastSyncTime : now.minusYears(1))) {
                EventBus.getDefault().post(new XmdsStartEvent());
            }
        } else {
            Log2.setTag("NetworkReceiver").debug("Network change: disconnected. EXTRA_NO_CONNECTIVITY is %s, FAILOVER_CONNECTION is %s", noConnection, failover);
        }
    }
}
