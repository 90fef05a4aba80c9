package app.events;

/**
 * Starts the next layout, now or, when delayed, at startTime (uptime millis).
 */
public final class ViewRemovedEvent {
    public final long startTime;
    public final boolean delayed;

    public ViewRemovedEvent() {
        this(0, false);
    }

    public ViewRemovedEvent(long startTime, boolean delayed) {
        this.startTime = startTime;
        this.delayed = delayed;
    }
}
