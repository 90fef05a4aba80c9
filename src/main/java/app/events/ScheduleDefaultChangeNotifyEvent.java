package app.events;

import app.core.ScheduleItem;

/**
 * The default layout changed.
 */
public final class ScheduleDefaultChangeNotifyEvent {
    public ScheduleItem defaultLayout;
}
