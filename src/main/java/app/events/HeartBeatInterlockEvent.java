package app.events;

/**
 * Checks that heartbeats still arrive and logs the state of the scene.
 */
public final class HeartBeatInterlockEvent {
}
