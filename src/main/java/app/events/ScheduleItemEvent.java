package app.events;

/**
 * Stops the layout with the given schedule id.
 */
public final class ScheduleItemEvent {
    public int scheduleId;

    public ScheduleItemEvent() {
    }

    public ScheduleItemEvent(int scheduleId) {
        this.scheduleId = scheduleId;
    }
}
