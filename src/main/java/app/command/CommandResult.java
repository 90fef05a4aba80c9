package app.command;

/**
 * Outcome of running a command.
 *
 */
public class CommandResult {
    /**
     * Has executing this command been successful ?
     */
    public boolean success = false;
    /**
     * -1 means no status code was received.
     */
    public int statusCode = -1;
    /**
     * Set by a handler that caught a failure; 0 when none was recorded.
     */
    public int errorCode = 0;

    public CommandResult() {
    }

    public CommandResult(boolean success) {
        this.success = success;
    }

    /**
     * The base result ignores the code and reports only success.
     */
    public boolean matches(String code) {
        return success;
    }

public String getLabel() {
        return "";
    }
}
