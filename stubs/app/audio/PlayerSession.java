// Stand-in for the media library's player control that the focus manager updates (DeviceTask default branch).
package app.audio;

public class PlayerSession {
    public SessionPlayer player;

    public PlayerSession(SessionPlayer player) {
        this.player = player;
    }
}
