package app.events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * The result of a schedule assessment: its items, whether global files are missing, and when
 * the next assessment is due.
 */
public final class ScheduleSettingsEvent {
    public ArrayList actions;
    public boolean dependantsMissing;
    public LocalDateTime nextCheck;
}
