package app.core;

import android.preference.Preference;

import events.ActionEvent;

public final class ActionClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        k4.d.b().e(new ActionEvent());
        // True marks the click as handled.
        return true;
    }
}
