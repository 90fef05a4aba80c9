/*
 * Reacts to a settings change by its setting type. Type 0 is the licence code: a code that
 * differs, ignoring case, from the stored one marks the player unlicensed. Any other type is a
 * licence check interval in seconds: a value that differs from the stored interval in milliseconds
 * reschedules a repeating RTC alarm that broadcasts to LicenceServiceReceiver, starting now. Both
 * branches return true, so the preference keeps the new value.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

    public final SettingsFragment settingsFragment;
    /**
     * 0 selects the licence code branch; every other value selects the interval branch.
     */
    public final int settingType;

    public SettingsChangeListener(SettingsFragment settingsFragment, int settingType) {
        this.settingType = settingType;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        switch (settingType) {
            case 0:
                // Licence code
                if (!newValue.toString().equalsIgnoreCase(PlayerSettings.licenceCode)) {
                    Log2.setTag("XFA:SettingsFragment").info("Licence code changed, setting licence to false");
                    XmdsClient.setLicensed(settingsFragment.getActivity(), false, false);
                }
                return true;

            default:
                // Licence check interval in seconds
                if (Integer.parseInt(newValue.toString()) * 1000 != PlayerSettings.licenceCheckInterval) {
                    Intent intent = new Intent(settingsFragment.getActivity(), LicenceServiceReceiver.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each
                    // time, so setRepeating replaces the earlier alarm instead of adding a second
                    // one.
                    PendingIntent broadcast = PendingIntent.getBroadcast(settingsFragment.getActivity(), 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    ((AlarmManager) settingsFragment.getActivity().getSystemService(Context.ALARM_SERVICE))
                            .setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(),
                                    Integer.parseInt(newValue.toString()) * 1000L, broadcast);
                }
                return true;
        }
    }
}
