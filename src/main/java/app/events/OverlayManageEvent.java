package app.events;

/**
 * Adds and removes overlays so that they match the schedule.
 */
public final class OverlayManageEvent {
}
