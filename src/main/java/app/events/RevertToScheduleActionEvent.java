package app.events;

/**
 * Drops every layout change action and returns to the schedule.
 */
public final class RevertToScheduleActionEvent {
}
