package app.command;

import org.joda.time.LocalDateTime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A command from the schedule, to run once at runAt. The schedule is read again on every
 * assessment, so the commands already sent are remembered here by code and time.
 */
public final class ScheduledCommand {
    private static final Set<String> SENT = Collections.synchronizedSet(new HashSet<String>());

    public boolean sent = false;
    public LocalDateTime runAt;
    public String commandCode;

    public final String key() {
        return commandCode + "@" + runAt;
    }

    public final boolean isSent() {
        return sent || SENT.contains(key());
    }

    public final void markSent() {
        sent = true;
        SENT.add(key());
    }
}
