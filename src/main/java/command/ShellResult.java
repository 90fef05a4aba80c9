package command;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one shell command run by DeviceAdmin.runShell: the exit code and every line the
 * command printed.
 */
public final class ShellResult {
    public boolean success;
    /** -1 when no shell ran. */
    public int exitCode = -1;
    public final List<String> output = new ArrayList<>();
}
