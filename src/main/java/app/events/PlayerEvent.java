package app.events;

/**
 * A player notice carrying one value.
 */
public final class PlayerEvent {
    public final int value;

    public PlayerEvent(int value) {
        this.value = value;
    }
}
