package app.events;

/**
 * Prepares the next layout.
 */
public final class RefreshEvent {
}
