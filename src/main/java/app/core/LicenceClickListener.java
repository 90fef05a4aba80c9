package app.core;

import android.preference.Preference;

import events.LicenceEvent;

public final class LicenceClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        k4.d.b().e(new LicenceEvent());
        // True marks the click as handled.
        return true;
    }
}
