package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.Log2;

/**
 * Run by HeartBeatReceiver on its own thread when the Player is not running: starts the Player
 * activity again in a new task, then finishes the receiver's pending result.
 */
public final class RelaunchTask implements Runnable {
    public final Context context;
    public final String packageName;
    public final BroadcastReceiver.PendingResult result;

    public RelaunchTask(Context context, String packageName, BroadcastReceiver.PendingResult result) {
        this.context = context;
        this.packageName = packageName;
        this.result = result;
    }

    @Override
    public final void run() {
        try {
            Log2.setTag("XFA:HeartBeat").info("Player not running, relaunching %s", packageName);
            Intent intent = new Intent();
            intent.setClassName(packageName, "uk.org.galrivio.player.Player");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log2.setTag("XFA:HeartBeat").error("relaunch: unable to launch activity, e = %s", e.getMessage());
        } finally {
            if (result != null) {
                result.finish();
            }
        }
    }
}
