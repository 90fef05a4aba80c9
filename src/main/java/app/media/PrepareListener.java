package app.media;

import android.os.Bundle;

import sandbox.SandboxedPlayer;
import uk.org.galrivio.log.Log2;

/**
 * Hears the set-top SDK engine become ready for one VideoMedia and then opens the widget's media
 * on it; the media's own events reach the widget through SandboxedPlayerListener. An engine
 * failure goes to the widget's error handling.
 */
public final class PrepareListener implements SandboxedPlayer.PrepareListener {
    public final VideoMedia media;

    public PrepareListener(VideoMedia media) {
        this.media = media;
    }

    @Override
    public void onPrepared() {
        VideoMedia media = this.media;
        SandboxedPlayer sdk = media.player2;
        if (sdk == null || media.mediaUri == null) {
            return;
        }
        Log2.setTag("XFA:AminoVideoMedia").verbose("onEnginePrepared: %s, opening %s", media.describe(), media.mediaUri);
        Bundle open = new Bundle();
        open.putString("type", "player");
        open.putInt("playerId", sdk.playerId);
        open.putString("action", "open");
        open.putString("uri", media.mediaUri.toString());
        open.putBundle("options", media.buildPlayerOptions());
        sdk.sendCommand(open);
    }

    @Override
    public void onError(String event, Bundle data) {
        media.handleError(event, data != null ? data : new Bundle());
    }
}
