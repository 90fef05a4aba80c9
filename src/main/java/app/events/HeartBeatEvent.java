package app.events;

/**
 * The periodic health check: network, CMS, XMR and local web server.
 */
public final class HeartBeatEvent {
}
