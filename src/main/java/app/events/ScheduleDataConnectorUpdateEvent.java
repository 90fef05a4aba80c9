package app.events;

import java.util.ArrayList;

/**
 * The data connectors the schedule now wants running.
 */
public final class ScheduleDataConnectorUpdateEvent {
    public final ArrayList connectors;

    public ScheduleDataConnectorUpdateEvent(ArrayList connectors) {
        this.connectors = connectors;
    }
}
