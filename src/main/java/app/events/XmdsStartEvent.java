package app.events;

/**
 * Starts a collection from the CMS.
 */
public final class XmdsStartEvent {
}
