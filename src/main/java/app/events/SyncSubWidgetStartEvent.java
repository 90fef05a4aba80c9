package app.events;

/**
 * The sync lead moves a region of the running layout to a widget.
 */
public final class SyncSubWidgetStartEvent {
    public int layoutId;
    public int regionId;
    public long startTime;
    public long endTime;
    public String tag;
}
