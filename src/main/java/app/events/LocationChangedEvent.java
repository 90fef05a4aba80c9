package app.events;

/**
 * Reports the last known location to the CMS.
 */
public final class LocationChangedEvent {
}
