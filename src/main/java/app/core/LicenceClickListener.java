/*
 * Handles a preference click by posting a new LicenceEvent on the default EventBus and returning
 * true, so the click counts as handled.
 */
package app.core;

import android.preference.Preference;

import app.events.LicenceEvent;
import de.greenrobot.event.EventBus;

public final class LicenceClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new LicenceEvent());
        return true;
    }
}
