package app.events;

/**
 * Deletes the whole library and starts a fresh download.
 */
public final class PurgeAllEvent {
}
