package app.core;

import app.events.ActionEvent;
import app.webview.Action;

/**
 * Every taskId posts the same ActionEvent built from source, so the id does not change the
 * behaviour.
 */
public final class EventRunnable implements Runnable {
    public final int taskId;
    public final Action source;

    public EventRunnable(Action source, int taskId) {
        this.taskId = taskId;
        this.source = source;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                k4.d.b().e(new ActionEvent(this.source));
                return;
            case 1:
                k4.d.b().e(new ActionEvent(this.source));
                return;
            default:
                k4.d.b().e(new ActionEvent(this.source));
                return;
        }
    }
}
