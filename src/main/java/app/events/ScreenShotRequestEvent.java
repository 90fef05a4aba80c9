package app.events;

/**
 * Takes a screenshot of the player and submits it.
 */
public final class ScreenShotRequestEvent {
}
