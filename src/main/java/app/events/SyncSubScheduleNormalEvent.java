package app.events;

/**
 * A sync follower returns to its own schedule.
 */
public final class SyncSubScheduleNormalEvent {
}
