package app.events;

/**
 * The sync lead starts the sync layout with the given schedule sequence at tick (uptime millis).
 */
public final class SyncLeadLayoutEvent {
    public final int scheduleSequence;
    public final long tick;

    public SyncLeadLayoutEvent(int scheduleSequence, long tick) {
        this.scheduleSequence = scheduleSequence;
        this.tick = tick;
    }
}
