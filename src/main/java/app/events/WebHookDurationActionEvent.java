package app.events;

/**
 * Changes the duration of the widget targetId: action "expire", "extend" (by duration) or "set"
 * (to duration).
 */
public final class WebHookDurationActionEvent {
    public int targetId;
    public String action = "";
    public int duration;
}
