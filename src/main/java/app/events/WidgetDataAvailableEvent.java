package app.events;

/**
 * New data for widgets; the running layouts are notified.
 */
public final class WidgetDataAvailableEvent {
    public final String data;

    public WidgetDataAvailableEvent(String data) {
        this.data = data;
    }
}
