package app.events;

/**
 * Asks the sync manager to check its sync layouts for expiry; posted at start and on every heartbeat.
 */
public final class ExpiredCheckEvent {
}
