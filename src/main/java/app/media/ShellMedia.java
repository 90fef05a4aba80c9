/*
 * Runs a shell command as a widget that shows nothing on screen. markExpired builds a
 * ShellCommand, either from a stored command found by commandCode or from a URL-encoded command
 * string in the options, checks root access when the command needs it, and only then calls
 * setExpired(true). start2 later hands the built command to XmdsReporter.execute and carries on
 * with the normal widget start. Failures while building are reported through
 * XmdsReporter.submitError instead of being thrown.
 */
package app.media;

import android.view.View;

import com.google.common.base.Strings;
import com.signage.suatv.r413.local.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;

import report.ErrorReport;
import shell.RootShell;
import shell.ShellCommand;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

public final class ShellMedia extends MediaWidget {
    public ShellCommand shell;

    @Override
    public void start2(int seekTo) {
        Log2.setTag("XFA:ShellCommand").v("executeCommand: %s", describe());
        if (this.shell != null) {
            // Skipped when markExpired failed before assigning shell; the widget still runs its
            // timing through super.start2.
            XmdsReporter.execute(this.shell);
        }

        // Always passes 0, whatever seekTo was.
        super.start2(0);
    }

    @Override
    public boolean hasContent() {
        // Content is available exactly when isExpired() is true, which markExpired only sets after
        // a command was built.
        return isExpired();
    }

    @Override
    public void markExpired() {
        expired = true;
        // Cleared first so that any exception below leaves it false; only the setExpired(true) at
        // the end of the try sets it.
        setExpired(false);
        try {
            // Make a new shellCommand.
            String commandCode = options.get("commandCode");
            if (!Strings.isNullOrEmpty(commandCode)) {
                this.shell = new ShellCommand(player.getApplicationContext(), 1, PlayerSettings.getCommand(commandCode));
            } else {
                // globalCommand wins over androidCommand, which wins over linuxCommand; with only
                // linuxCommand set, that value is the one decoded.
                String commandString = options.getOr("androidCommand", options.get("linuxCommand"));
                commandString = options.getOr("globalCommand", commandString);
                if (Strings.isNullOrEmpty(commandString))
                    throw new RuntimeException("Command string empty");

                this.shell = new ShellCommand(player.getApplicationContext(), URLDecoder.decode(commandString, "UTF-8"));

                // Root?
                if (shell.requiresRoot()
                        && (!player.getResources().getBoolean(R.bool.is_system_uid) && !RootShell.checkAvailable(RootShell.run("su", RootShell.testCommands), true))) {
                    // Reached only when the command needs root, the app is not running with the
                    // system uid flag, and the su test fails.
                    throw new RuntimeException("Root is not available");
                }
            }

            setExpired(true);

        } catch (UnsupportedEncodingException e) {
            XmdsReporter.submitError(new ErrorReport(player.getApplicationContext(), 2, "XFA:ShellCommand", "Unable to decode command"), true);
        } catch (NoSuchElementException e) {
            // The exception message is appended to the report as the missing code.
            XmdsReporter.submitError(new ErrorReport(player.getApplicationContext(), 2, "XFA:ShellCommand", "Command not found with code: " + e.getMessage()), true);
        } catch (RuntimeException e) {
            // Both exceptions thrown above, the empty command included, end here under the same
            // message; NoSuchElementException is caught earlier because its catch comes first.
            XmdsReporter.submitError(new ErrorReport(player.getApplicationContext(), 2, "XFA:ShellCommand", "Root Access not available for Shell Command"), true);
        }
    }

    @Override
    public View getView() {
        // Paired with hasView() returning false: this widget adds nothing to the scene.
        return null;
    }

    @Override
    public boolean hasView() {
        return false;
    }
}
