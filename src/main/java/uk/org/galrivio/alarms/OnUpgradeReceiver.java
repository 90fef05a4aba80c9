/*
 * Handles an app upgrade broadcast. It flags the server address as changed, promotes any pending
 * upgrade hash to installedUpgradeMd5 and clears the pending one. It then restarts through
 * AppRestarter, reports the upgrade and brings the Player activity to the front.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import restart.AppRestarter;

import report.ErrorReport;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

public class OnUpgradeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        PlayerSettings.addressChanged = true;

        // Check for a pending upgrade md5
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pendingUpgradeMd5 = preferences.getString("pendingUpgradeMd5", "");
        // An empty stored hash means the install was not one of this app's own pending upgrades.
        boolean isUpgrade = !pendingUpgradeMd5.isEmpty();

        if (isUpgrade) {
            // Written before the pending value is cleared, so the hash is not lost between the two
            // steps.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("installedUpgradeMd5", pendingUpgradeMd5).apply();
            // Now reset the pending one
            PlayerSettings.setPendingUpgradeMd5(context, "");
        }
        // restart player
        AppRestarter.restart(context, isUpgrade);

        XmdsReporter.report(new ErrorReport(context.getApplicationContext(), 2, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting."), true);

        Intent i = new Intent(context, Player.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context;
        // SINGLE_TOP reuses a Player already on top.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
    }
}
