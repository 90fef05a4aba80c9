// Stand-in for the media library's audio focus manager: its focus state and the session it reports to (DeviceTask default branch).
package app.audio;

public class FocusController {
    public PlayerSession session;
    /** 1 no focus, 2 focused, 3 lost for a while, 4 ducked. */
    public int focusState = 1;
    public boolean focusRequested;

    public void setFocusState(int state) {
        focusState = state;
    }

    public void abandonFocus() {
        focusRequested = false;
    }
}
