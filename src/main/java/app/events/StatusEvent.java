package app.events;

/**
 * Brings the overlays on top of the main layout.
 */
public final class StatusEvent {
}
