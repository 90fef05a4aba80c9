package result;

import app.command.CommandResult;

/**
 * A result that also carries the text the command read back, such as a serial number or a MAC
 * address. The text is the result's label.
 */
public class TextCommandResult extends CommandResult {
    public String text = "";

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getLabel() {
        return text;
    }
}
