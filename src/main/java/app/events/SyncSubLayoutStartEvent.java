package app.events;

/**
 * The sync lead starts a layout at tick, in the lead's uptime millis.
 */
public final class SyncSubLayoutStartEvent {
    public long tick;
    public int scheduleId;

    public SyncSubLayoutStartEvent() {
    }

    public SyncSubLayoutStartEvent(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }
}
