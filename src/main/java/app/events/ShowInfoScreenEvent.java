package app.events;

/**
 * Shows the status screen for the given seconds.
 */
public final class ShowInfoScreenEvent {
    public int seconds;

    public ShowInfoScreenEvent() {
    }

    public ShowInfoScreenEvent(int seconds) {
        this.seconds = seconds;
    }
}
