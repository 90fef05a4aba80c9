/*
 * Each run posts a new PlayerEvent carrying value to the default EventBus, so one instance can be
 * reposted.
 */
package app.core;

import de.greenrobot.event.EventBus;
import app.events.PlayerEvent;

/**
 * 投递带指定值的 PlayerEvent。
 */
public final class EventPostRunnable implements Runnable {
    public final int value;

    public EventPostRunnable(int value) {
        this.value = value;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new PlayerEvent(this.value));
    }
}
