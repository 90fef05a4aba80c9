package app.events;

import app.core.Layout;

/**
 * Stops and destroys an overlay that is no longer scheduled.
 */
public final class OverlayEndEvent {
    public Layout layout;
}
