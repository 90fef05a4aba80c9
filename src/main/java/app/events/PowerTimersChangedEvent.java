package app.events;

import java.util.List;

import uk.org.galrivio.device.PowerTimer;

/**
 * The power timers changed and are handed to the device control.
 */
public final class PowerTimersChangedEvent {
    public final List<PowerTimer> timers;

    public PowerTimersChangedEvent(List<PowerTimer> timers) {
        this.timers = timers;
    }
}
