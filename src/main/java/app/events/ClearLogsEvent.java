package app.events;

/**
 * Clears the system fault and the stored logs.
 */
public final class ClearLogsEvent {
}
