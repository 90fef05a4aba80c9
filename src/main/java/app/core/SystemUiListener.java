/*
 * Forwards system UI visibility changes to the player's setUiVisibility.
 */
package app.core;

import android.view.View;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;

    public SystemUiListener(Player player) {
        this.player = player;
    }

    @Override // android.view.View.OnSystemUiVisibilityChangeListener
    public final void onSystemUiVisibilityChange(int visibility) {
        Player player = this.player;
        Log2.setTag("XFA:Player").verbose("setOnSystemUiVisibilityChangeListener: %s", Integer.valueOf(visibility));
        // Zero means no hiding flags are set, so the player is told the UI is visible. A non-zero
        // value with neither low-profile nor hide-navigation set, such as fullscreen alone, makes
        // no call.
        if (visibility == 0) {
            player.setUiVisibility(true, true);
        } else if ((visibility & (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) != 0) {
            player.setUiVisibility(false, true);
        }
    }
}
