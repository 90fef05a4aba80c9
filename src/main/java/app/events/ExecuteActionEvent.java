package app.events;

import app.webview.Action;

/**
 * Runs the given interactive action.
 */
public final class ExecuteActionEvent {
    public final Action action;

    public ExecuteActionEvent(Action action) {
        this.action = action;
    }
}
