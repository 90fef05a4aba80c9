package app.events;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * A proof of play record: a layout or widget started or ended.
 */
public final class LayoutEvent {
    // layout_start, layout_end, widget_start or widget_end
    public final String action;
    // Whether the record is submitted as soon as it closes.
    public final boolean submit;
    public final LocalDateTime time;
    // Pairs a start with its end.
    public String key;
    // The schedule id; plays are counted under it.
    public int regionId;
    // Plays allowed per hour, 0 for no cap.
    public int maxPlays;
    public int layoutId;
    public String widgetId;
    public ArrayList<String> tags = new ArrayList<>();

    public LayoutEvent(String action, boolean submit) {
        this.action = action;
        this.submit = submit;
        this.time = new LocalDateTime();
    }
}
