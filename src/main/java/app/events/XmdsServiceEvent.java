package app.events;

/**
 * The collection interval changed: the CMS collection alarm is set again.
 */
public final class XmdsServiceEvent {
}
