package app.parsing;

import java.util.concurrent.Callable;

/**
 * Drives {@link java.lang.Runnable} and {@link Callable} for the operations on the {@link SharpPanelClient}.
 */
public final class CommandRunnable implements Runnable, Callable
{
    /** Binds a setting to the panel client that applies it. */
    public CommandRunnable(SharpPanelClient commands, String name, int code, int level)
    {
        this.commands = commands;
        this.name = name;
        this.code = code;
        this.level = level;
    }

    public final SharpPanelClient commands;
    public final String name;
    public final int    code;
    public final int    level;

    @Override
    public void run()
    {
        // The values are fixed at construction and carried to whichever thread runs the task.
        commands.applySetting(code, level, name);
    }

    /** Applies the setting and answers whether the panel holds the value. */
    @Override
    public Object call()
    {
        return commands.applySetting(code, level, name);
    }
}
