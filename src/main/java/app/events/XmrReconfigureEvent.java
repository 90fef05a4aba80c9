package app.events;

/**
 * Binds the push messaging service again, or unbinds it when disabled. timeout tells that the
 * service stopped answering.
 */
public final class XmrReconfigureEvent {
    public boolean timeout;

    public XmrReconfigureEvent() {
    }

    /**
     * The heartbeat posts this form with 0 and then sets timeout itself.
     */
    public XmrReconfigureEvent(int unused) {
    }
}
