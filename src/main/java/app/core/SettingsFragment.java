package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.signage.suatv.r413.local.R;

import java.util.ArrayList;

import app.device.DeviceUtils;
import app.events.LicenceEvent;
import app.quavalor.Utils;
import app.storage.StorageOption;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * The settings screen: every preference the player reads, with the licence preferences watched,
 * the library location offered from the writable mounts, and the display output settings left
 * out where the device cannot apply them.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Display output settings that only a device with its own display control applies.
     */
    public static final String[] DEVICE_OUTPUT_KEYS = {
            "brightness", "contrast", "backlight", "saturation", "colourTemperature", "gammaMode", "dynamicContrast"
    };

    /**
     * The framework re-creates fragments through the no-argument constructor.
     */
    public SettingsFragment() {
    }

    /**
     * The int is ignored, as in the other screens built with one.
     */
    public SettingsFragment(int ignored) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Context context = getActivity().getApplicationContext();

        // A changed licence code marks the display unlicensed until it is checked again; a
        // changed interval reschedules the licence check.
        findPreference("emailAddress").setOnPreferenceChangeListener(new SettingsChangeListener(this, 0));
        findPreference("licenceCheckInterval").setOnPreferenceChangeListener(new SettingsChangeListener(this, 1));
        findPreference("licenceCheck").setOnPreferenceClickListener(new LicenceClickListener());

        // Internal storage first, then each writable mount found
        StorageScanner.scanMounts(context);
        ArrayList<CharSequence> labels = new ArrayList<>();
        ArrayList<CharSequence> paths = new ArrayList<>();
        labels.add("Internal storage");
        paths.add("");
        for (Object point : StorageScanner.storagePoints) {
            StorageOption option = (StorageOption) point;
            labels.add(option.label);
            paths.add(option.path);
        }
        ListPreference storage = (ListPreference) findPreference("externalStorageLocation");
        storage.setEntries(labels.toArray(new CharSequence[0]));
        storage.setEntryValues(paths.toArray(new CharSequence[0]));

        // Without a device display control nothing would apply the output settings
        if (!DeviceUtils.getDeviceControl(context).hasExternalDisplayControl()) {
            PreferenceCategory outputs = (PreferenceCategory) findPreference("outputs");
            for (String key : DEVICE_OUTPUT_KEYS) {
                Utils.removePreferenceByKey(this, key, outputs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    /**
     * The licence preference opens the licence check.
     */
    public void onEventMainThread(LicenceEvent event) {
        Log2.setTag("XFA:SettingsFragment").debug("onLicenceEvent: opening the licence check");
        if (getActivity() != null)
            startActivity(new Intent(getActivity(), LicenceCheckActivity.class));
    }
}
