/*
 * Posts a new ExecuteActionEvent wrapping the source action to the default EventBus when run. All
 * three branches do the same thing, so taskId has no effect and a fresh event is made each run.
 */
package app.core;

import app.events.ExecuteActionEvent;
import app.webview.Action;
import de.greenrobot.event.EventBus;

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
                EventBus.getDefault().post(new ExecuteActionEvent(this.source));
                return;
            case 1:
                EventBus.getDefault().post(new ExecuteActionEvent(this.source));
                return;
            default:
                EventBus.getDefault().post(new ExecuteActionEvent(this.source));
                return;
        }
    }
}
