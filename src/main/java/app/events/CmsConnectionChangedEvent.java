package app.events;

/**
 * The CMS address or the keys changed, so the CMS client and the push channel must reconnect.
 */
public final class CmsConnectionChangedEvent {
}
