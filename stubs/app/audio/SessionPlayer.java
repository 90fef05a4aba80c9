// Stand-in for the media library player as seen by audio focus: whether it plays, and the last focus command with its reason.
package app.audio;

public class SessionPlayer {
    public boolean playWhenReady;
    /** -1 pause and drop, 0 pause for now, 1 play. */
    public int focusCommand = 1;
    public int reason;

    public boolean getPlayState() {
        return playWhenReady;
    }

    public void updatePlayState(boolean playWhenReady, int focusCommand, int reason) {
        this.playWhenReady = playWhenReady;
        this.focusCommand = focusCommand;
        this.reason = reason;
    }
}
