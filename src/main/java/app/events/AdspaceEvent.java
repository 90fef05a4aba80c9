package app.events;

/**
 * The ad exchange alarm fired: the display manager restarts the ad exchange manager.
 */
public final class AdspaceEvent {
}
