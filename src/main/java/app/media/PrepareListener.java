package app.media;

import android.os.Bundle;

/**
 * Receives the set-top SDK's answer to prepare for one VideoMedia and hands it to the widget on
 * the UI thread.
 */
public final class PrepareListener implements sandbox.SandboxedPlayer.PrepareListener {
    public final VideoMedia media;

    public PrepareListener(VideoMedia media) {
        this.media = media;
    }

    /**
     * The player is prepared and its playback info and tracks can be read.
     */
    @Override
    public void onPrepared() {
        final VideoMedia media = this.media;
        if (media.player == null) {
            return;
        }
        media.player.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                media.handlePrepareReady();
            }
        });
    }

    /**
     * Prepare failed; event names the failure (for example "DECRYPTION_FAIL") and data holds the
     * SDK's details.
     */
    @Override
    public void onError(final String event, final Bundle data) {
        final VideoMedia media = this.media;
        if (media.player == null) {
            return;
        }
        media.player.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                media.handleError(event, data != null ? data : new Bundle());
            }
        });
    }
}
