package app.events;

/**
 * The licence preference was clicked.
 */
public final class LicenceEvent {
}
