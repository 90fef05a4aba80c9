package app.events;

/**
 * Asks for the schedule to be loaded again; posted by the display manager's start-up task.
 */
public final class ScheduleReloadEvent {
}
