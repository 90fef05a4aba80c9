package app.events;

/**
 * Scales the display area to percent of the screen, placed by position (such as "bottom-right").
 */
public final class ScaleChangedEvent {
    public int percent = 100;
    public String position = "";
}
