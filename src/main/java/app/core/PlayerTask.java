/*
 * Runnable that acts on the player's info-screen dialog state, with the action chosen by kind.
 */
package app.core;

import uk.org.galrivio.player.Player;

public final class PlayerTask implements Runnable {

    public final int kind;

    public final Player player;

    public PlayerTask(Player player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kind 0 only forgets the dialog and clears the showing flag, without calling dismiss.
            case 0:
                this.player.infoScreenDialog = null;
                this.player.infoScreenShowing = false;
                return;
            default:
                // Other kinds dismiss only when the flag is set and a dialog exists that is not
                // already dismissed; otherwise nothing changes.
                if (this.player.infoScreenShowing && this.player.infoScreenDialog != null && !this.player.infoScreenDialog.dismissed) {
                    this.player.infoScreenDialog.dismiss();
                    this.player.infoScreenDialog = null;
                    this.player.infoScreenShowing = false;
                    return;
                }
                return;
        }
    }
}
