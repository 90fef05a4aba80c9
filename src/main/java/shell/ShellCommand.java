package shell;

import android.content.Context;

import app.command.CommandResult;
import app.command.HttpCommandHandler;
import app.command.VendorCommand;

import base.CommandHandler;

import command.ShellResult;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.Log2;

/**
 * Runs one command, chosen by the first field of its command string: "http" goes to
 * HttpCommandHandler; "intent", "wifi", "tpv_led" / "tpv" / "philips", "sharp" and "sony" go to
 * VendorCommand (types 0 to 4); anything else is a shell command line, run as root or as the
 * system user through DeviceAdmin.runShell. The outcome is checked against the command's
 * validation string and logged.
 */
public final class ShellCommand implements Runnable {
    private static final String TAG = "XFA:ShellCommand";

    public final Context context;
    /** 1 for a command from the CMS command list, 0 for a command line given directly. */
    public final int kind;
    public final Command command;

    public ShellCommand(Context context, int kind, Command command) {
        this.context = context;
        this.kind = kind;
        this.command = command;
    }

    public ShellCommand(Context context, String commandString) {
        this(context, 0, new Command(null, commandString, null));
    }

    /**
     * The handler for the command string, or null when it is a shell command line.
     */
    public CommandHandler getHandler() {
        String commandString = command.commandString;
        int end = commandString.indexOf('|');
        String prefix = (end < 0 ? "" : commandString.substring(0, end)).trim().toLowerCase();
        switch (prefix) {
            case "http":
                return new HttpCommandHandler(0);
            case "intent":
                return new VendorCommand(0);
            case "wifi":
                return new VendorCommand(1);
            case "tpv_led":
            case "tpv":
            case "philips":
                return new VendorCommand(2);
            case "sharp":
                return new VendorCommand(3);
            case "sony":
                return new VendorCommand(4);
            default:
                return null;
        }
    }

    /**
     * True for a shell command line, which needs root or the system user to run.
     */
    public boolean requiresRoot() {
        return getHandler() == null;
    }

    @Override
    public void run() {
        String commandString = command.commandString;
        try {
            CommandResult result;
            CommandHandler handler = getHandler();
            if (handler == null) {
                ShellResult shellResult = DeviceAdmin.runShell(context, commandString);
                for (String line : shellResult.output) {
                    Log2.setTag(TAG).debug("executeCommand: %s", line);
                }
                result = new CommandResult(shellResult.success);
            } else {
                handler.context = context;
                result = handler.execute(command);
            }
            if (result.matches(command.validationString)) {
                Log2.setTag(TAG).info("executeCommand: %s succeeded %s", commandString, result.getLabel());
            } else {
                Log2.setTag(TAG).error("executeCommand: %s failed %s", commandString, result.getLabel());
            }
        } catch (Exception e) {
            Log2.setTag(TAG).error("executeCommand: %s, e = %s", commandString, e.getMessage());
        }
    }
}
