package base;

import app.command.CommandResult;

import uk.org.galrivio.command.Command;

/**
 * Runs one family of CMS command. ShellCommand picks the handler by the command's prefix, sets
 * context and calls execute on a worker thread.
 */
public abstract class CommandHandler {
    /** Which family this handler belongs to: 0 HTTP, 1 vendor (VendorCommand). */
    public final int kind;
    /** The application Context, set by ShellCommand before execute. */
    public Object context;

    public CommandHandler(int kind) {
        this.kind = kind;
    }

    public abstract CommandResult execute(Command command) throws Exception;
}
