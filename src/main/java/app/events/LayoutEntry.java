package app.events;

import org.joda.time.LocalDateTime;

/**
 * A layout change action: puts a layout into the schedule until the action is fulfilled.
 * Matched to its schedule item by layoutId and key (the item's durationText).
 */
public final class LayoutEntry {
    // "replace" drops every earlier action; any other mode adds to them.
    public String mode = "";
    // A pending action waits until every file is in the library.
    public boolean pending;
    public int layoutId;
    public String key = "";
    // How often the layout's regions have expired while this action was in force.
    public int count;
    // When the action was made.
    public LocalDateTime date = new LocalDateTime();
    // Seconds the action lasts; 0 means until the layout has played once.
    public int duration;
    public boolean hasSuffix;

    /**
     * Fulfilled once the duration has passed, or, without a duration, once the layout has
     * played through.
     */
    public boolean isValid() {
        if (duration > 0)
            return !new LocalDateTime().isBefore(date.plusSeconds(duration));

        return count >= 1;
    }

    /**
     * Expired once the duration has passed, and in any case a day after it was made (the end of
     * the schedule item's window).
     */
    public boolean isExpired() {
        LocalDateTime now = new LocalDateTime();
        if (duration > 0 && !now.isBefore(date.plusSeconds(duration)))
            return true;

        return now.isAfter(date.plusDays(1));
    }
}
