/*
 * Forwards the four sandboxed player callbacks, prepared, started, ended and error with its event
 * name and Bundle, straight to the matching handler of one VideoMedia, adding no logic of its own.
 */
package app.media;

public final class SandboxedPlayerListener implements sandbox.SandboxedPlayer.Listener {
    public final VideoMedia media;
    public SandboxedPlayerListener(VideoMedia m) { this.media = m; }

    // The SDK calls these on the main looper.
    @Override
    public void onPrepared() {
        media.handlePrepareReady();
    }

    @Override
    public void onStarted() {
        media.handlePlaybackStarted();
    }

    @Override
    public void onEnded() {
        media.handlePlaybackEnded();
    }

    @Override
    public void onError(String event, android.os.Bundle data) {
        media.handleError(event, data);
    }
}
