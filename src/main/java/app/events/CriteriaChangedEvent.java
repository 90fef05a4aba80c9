package app.events;

/**
 * The criteria changed: the schedule is assessed again. A forced assessment is queued even when
 * one is already pending.
 */
public final class CriteriaChangedEvent {
    public boolean force;

    public CriteriaChangedEvent() {
    }

    /**
     * The heartbeat posts this form with 0; the value does not set force.
     */
    public CriteriaChangedEvent(int unused) {
    }
}
