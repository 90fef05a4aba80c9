package app.events;

/**
 * The configured screen orientation changed.
 */
public final class RequestedOrientationChangedEvent {
}
