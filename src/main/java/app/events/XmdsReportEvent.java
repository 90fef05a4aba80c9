package app.events;

/**
 * Sends the pending reports to the CMS.
 */
public final class XmdsReportEvent {
}
