package app.events;

/**
 * Triggers the first webhook action whose trigger code is hookName. A targetId of 0 matches any
 * source.
 */
public final class PageLoadEvent {
    public final String hookName;
    public final int targetId;

    public PageLoadEvent(String hookName, int targetId) {
        this.hookName = hookName;
        this.targetId = targetId;
    }
}
