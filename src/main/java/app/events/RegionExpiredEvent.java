/*
 * An immutable notice naming the layout whose regions all expired, with the schedule item it ran
 * under and its name.
 */
package app.events;

import app.core.ScheduleItem;

/**
 * Every region of a layout has expired.
 */
public final class RegionExpiredEvent {
    public final int layoutId;
    public final ScheduleItem schedule;
    public final String layoutName;

    /**
     * Stores the three values as given; a null schedule or name is not checked here.
     */
    public RegionExpiredEvent(int layoutId, ScheduleItem schedule, String layoutName) {
        this.layoutId = layoutId;
        this.schedule = schedule;
        this.layoutName = layoutName;
    }
}
