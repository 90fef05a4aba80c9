package app.events;

import app.core.Layout;

/**
 * Starts an overlay and brings it to the front.
 */
public final class OverlayStartEvent {
    public final Layout layout;

    public OverlayStartEvent(Layout layout) {
        this.layout = layout;
    }
}
