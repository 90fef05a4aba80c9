package app.events;

/**
 * Every required file is in the library; pending layout actions may run.
 */
public final class XmdsFullyProvisionedEvent {
}
