package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import uk.org.galrivio.log.CompositeLogger;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Handles attempt to configure the player
 */
public class ConfigurePlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        CompositeLogger log = Log2.setTag("ConfigurePlayerReceiver");
        log.verbose("onReceive");

        // Get the default shared preferences.
        Context applicationContext = context;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        PlayerSettings.load(preferences, context, false);

        // Are we already configured?
        if (!Strings.isNullOrEmpty(PlayerSettings.serverAddress))
            return;

        // We are not configured
        // we might want to configure ourselves via this broadcast?
        // shared preferences editor
        SharedPreferences.Editor editor = preferences.edit();

        // read any extras we have been sent, put them into our preference file
        String cmsAddress = intent.getStringExtra("cmsAddress");
        String cmsKey = intent.getStringExtra("cmsKey");
        String hardwareKey = intent.getStringExtra("hardwareKey");
        String licenceKey = intent.getStringExtra("licenceKey");

        // Address and key are applied together, or not at all.
        if (!Strings.isNullOrEmpty(cmsAddress) && !Strings.isNullOrEmpty(cmsKey)) {
            editor.putString("serverAddress", cmsAddress);
            editor.putString("serverKey", cmsKey);
        }
        if (!Strings.isNullOrEmpty(hardwareKey)) {
            editor.putString("hardwareKey", hardwareKey);
        }
        if (!Strings.isNullOrEmpty(licenceKey)) {
            editor.putString("emailAddress", licenceKey);
        }
        editor.commit();

        // reload the preferences
        PlayerSettings.load(preferences, applicationContext, true);

        // Do not start the player.
    }
}
