package app.events;

/**
 * The sync group or the sync publisher port changed.
 */
public final class SyncGroupChangedEvent {
    public boolean changed;

    /**
     * The settings load posts this form with 0 and then sets changed itself.
     */
    public SyncGroupChangedEvent(int unused) {
    }
}
