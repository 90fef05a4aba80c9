package app.events;

/**
 * The sync lead moves to a layout that is not synchronised; followers return to their own schedule.
 */
public final class SyncLeadEvent {
}
