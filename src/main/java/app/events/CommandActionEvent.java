package app.events;

/**
 * Runs the CMS command with the given code.
 */
public final class CommandActionEvent {
    public String command;

    public CommandActionEvent() {
    }

    public CommandActionEvent(String command) {
        this.command = command;
    }
}
