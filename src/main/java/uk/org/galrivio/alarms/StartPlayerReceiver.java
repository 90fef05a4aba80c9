package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import app.device.DeviceControl;
import app.device.DeviceUtils;
import app.device.GenericDevice;

import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Handles attempt to start the player
 */
public class StartPlayerReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // If we were launched with extras, we might want to configure ourselves via this broadcast.
        boolean configured = false;

        // Load the player settings from preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        PlayerSettings.load(preferences, context, false);

        // Are we already configured?
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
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
                configured = true;
            }
            if (!Strings.isNullOrEmpty(hardwareKey)) {
                editor.putString("hardwareKey", hardwareKey);
                configured = true;
            }
            if (!Strings.isNullOrEmpty(licenceKey)) {
                editor.putString("emailAddress", licenceKey);
                configured = true;
            }
            editor.commit();

            // reload the preferences
            PlayerSettings.load(preferences, context, true);
        }

        // If we were already running and we didn't do any automatic configuration then return
        if (PlayerApplication.isRunning() && !configured) {
            return;
        }

        // We need to start ourselves
        DeviceControl deviceControl = DeviceUtils.getDeviceControl(context.getApplicationContext());
        context.getPackageName();
        ((GenericDevice) deviceControl).launchPlayer();
    }
}
