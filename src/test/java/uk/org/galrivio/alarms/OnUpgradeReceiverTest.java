/*
 * Broadcasts ACTION_MY_PACKAGE_REPLACED to OnUpgradeReceiver and checks its effects on shared
 * preferences, FaultManager, the alarm manager and started activities. A pending checksum in
 * pendingUpgradeMd5 is moved to installedUpgradeMd5 and the upgrade fault is cleared. The Player
 * activity is both started and armed by an alarm. A second broadcast with nothing pending leaves
 * the installed checksum alone and, with auto restart off, schedules no alarm.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The replaced application records the upgrade it was given and brings the player back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnUpgradeReceiverTest {

    @Test
    public void upgradeIsRecordedAndThePlayerComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Stages the checksum that the receiver treats as the pending upgrade. Its value only has
        // to match the installed checksum read back below.
        preferences.edit().putString("pendingUpgradeMd5", "0c9669ec677a29edba9daea8a68227df").commit();
        // Records a fault under the key upgrade, which the replacement is expected to remove.
        FaultManager.addFault("upgrade", 7000, "Upgrade to code 7 failed");

        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // the same package is not offered for install again
        assertEquals("0c9669ec677a29edba9daea8a68227df", preferences.getString("installedUpgradeMd5", ""));
        // Default x would come back if the key were removed, so an empty string shows it was
        // overwritten with an empty value.
        assertEquals("", preferences.getString("pendingUpgradeMd5", "x"));
        assertNull(FaultManager.getInstance().faults.get("upgrade"));
        // The alarm's PendingIntent targets Player. This restart is separate from the immediate
        // start checked on the next line.
        assertEquals(Player.class.getName(), shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a replacement that was not our upgrade relaunches only with auto restart on
        PlayerSettings.autoRestart = false;
        new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("0c9669ec677a29edba9daea8a68227df", preferences.getString("installedUpgradeMd5", ""));
        // getNextScheduledAlarm already took the first alarm off the shadow queue, so null means
        // the second broadcast added none.
        assertNull(alarms.getNextScheduledAlarm());
        // PlayerSettings is static, so auto restart is switched back on for later tests.
        PlayerSettings.autoRestart = true;
    }
}
