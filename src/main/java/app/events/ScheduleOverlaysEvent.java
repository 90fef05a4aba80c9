package app.events;

import java.util.ArrayList;

/**
 * The interactive actions of the schedule.
 */
public final class ScheduleOverlaysEvent {
    public final ArrayList overlays;

    public ScheduleOverlaysEvent(ArrayList overlays) {
        this.overlays = overlays;
    }
}
