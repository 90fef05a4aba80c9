/*
 * Handles a preference click by posting a new ActionEvent on the default EventBus and returning
 * true, so the click counts as handled.
 */
package app.core;

import android.preference.Preference;

import app.events.ActionEvent;
import de.greenrobot.event.EventBus;

public final class ActionClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new ActionEvent());
        return true;
    }
}
