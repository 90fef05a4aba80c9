/*
 * A Runnable that, when run, posts a ScreenShotExternalEvent carrying the payload to the default
 * EventBus.
 */
package app.device;

import app.events.ScreenShotExternalEvent;

import de.greenrobot.event.EventBus;

/**
 * Posts the payload as a LogEvent to the EventBus.
 */
public final class EventPostTask implements Runnable {

    public final String payload;
    public final int kind;

    public EventPostTask(String payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                break;
        }
        // The post happens on whichever thread runs this task.
        EventBus.getDefault().post(new ScreenShotExternalEvent(this.payload));
    }
}
