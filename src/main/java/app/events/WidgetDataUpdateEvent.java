package app.events;

/**
 * Fetches the data of a widget, when forced or when none is held yet.
 */
public final class WidgetDataUpdateEvent {
    public int widgetId;
    public boolean force;

    public WidgetDataUpdateEvent() {
    }

    public WidgetDataUpdateEvent(int widgetId, boolean force) {
        this.widgetId = widgetId;
        this.force = force;
    }
}
