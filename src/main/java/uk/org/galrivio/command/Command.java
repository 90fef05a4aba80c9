package uk.org.galrivio.command;

/**
 * A display command as set in the CMS: its code, the command line to run and the text the
 * result is checked against (see CommandResult.matches). Stored as JSON under the "commands"
 * preference.
 */
public class Command
{
    public String code;
    public String commandString;
    public String validationString;

    public Command() {
    }

    public Command(String code, String commandString, String validationString) {
        this.code = code;
        this.commandString = commandString;
        this.validationString = validationString;
    }
}
