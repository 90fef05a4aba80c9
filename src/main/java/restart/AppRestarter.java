package restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Brings the player back: to the front when it has left the foreground, or again after an
 * install has replaced the application.
 */
public final class AppRestarter {
    public static final String TAG = "XFA:AppRestarter";
    /** Delay before the relaunch alarm fires, so that the install can finish first. */
    public static final long RELAUNCH_DELAY_MS = 5000;

    public final Context context;

    public AppRestarter(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Brings the player activity to the front, starting it when it is not running. */
    public final void restart() {
        Log2.setTag(TAG).debug("restart: bringing the player to the front");
        context.startActivity(playerIntent(context));
    }

    /**
     * Called once the application has been (re)installed. An upgrade clears the upgrade fault.
     * The player is started again by an alarm, which also fires when the install ends this
     * process; with auto restart off, only an upgrade is relaunched.
     */
    public static void restart(Context context, boolean isUpgrade) {
        Log2.setTag(TAG).debug("restart: isUpgrade = %s", isUpgrade);
        if (isUpgrade) {
            FaultManager.getInstance().faults.remove("upgrade");
            PlayerSettings.customField = "Upgrade installed.";
        }
        if (!isUpgrade && !PlayerSettings.autoRestart) {
            return;
        }
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, playerIntent(appContext),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RELAUNCH_DELAY_MS, pendingIntent);
    }

    /** Records a failed upgrade: the message goes to the log, the CMS custom field and the faults. */
    public static void fail(String message) {
        Log2.setTag(TAG).error(message);
        PlayerSettings.customField = message;
        FaultManager.addFault("upgrade", 7000, message);
    }

    public static Intent playerIntent(Context context) {
        Intent intent = new Intent(context, Player.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
