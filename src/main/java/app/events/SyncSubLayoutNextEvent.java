package app.events;

/**
 * The sync lead names the layout it will play next.
 */
public final class SyncSubLayoutNextEvent {
    public int scheduleId;

    public SyncSubLayoutNextEvent() {
    }

    public SyncSubLayoutNextEvent(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
