package app.events;

import java.util.ArrayList;

/**
 * The schedule changed: the layouts, the overlays and the sync layouts now scheduled.
 */
public final class ScheduleChangeNotifyEvent {
    public ArrayList schedule;
    public ArrayList scheduledLayouts;
    public ArrayList syncSchedules;
}
