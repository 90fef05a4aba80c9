/*
 * Base class for log sinks. The level methods all go through formatAndLog, which takes the
 * per-thread tag, formats the message, adds any stack trace and passes the result to the
 * subclass's log. Tags are single-use per thread: Log2.setTag sets one, and the next message from
 * that thread on this sink consumes it.
 */
package uk.org.galrivio.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A simple logging utility.
 * See respective subclasses for more details.
 */
public abstract class Logger2 {
    /**
     * Thread-local, so concurrent threads that tag messages do not overwrite each other's tags.
     */
    public final ThreadLocal<String> threadTag = new ThreadLocal<>();

    public void debug(String message, Object... args) {
        formatAndLog(Log.DEBUG, null, message, args);
    }

    public void error(Exception e, String message, Object... args) {
        formatAndLog(Log.ERROR, e, message, args);
    }

    public void error(String message, Object... args) {
        formatAndLog(Log.ERROR, null, message, args);
    }

    public void info(String message, Object... args) {
        formatAndLog(Log.INFO, null, message, args);
    }

    public final void formatAndLog(int priority, Exception t, String message, Object... args) {
        // Consume the tag so that the next message is correctly tagged.
        String tag = threadTag.get();
        // The tag is cleared once read, so a later untagged call on this thread passes a null tag
        // instead of reusing a stale one.
        if (tag != null)
            threadTag.remove();

        // An empty message is handled like null.
        if (message != null && message.length() == 0)
            message = null;

        if (message == null) {
            if (t == null)
                return; // Swallow message if it's null and there's no throwable.

            StringWriter stringWriter = new StringWriter(256);
            PrintWriter printWriter = new PrintWriter(stringWriter, false);
            t.printStackTrace(printWriter);
            printWriter.flush();

            message = stringWriter.toString();
        } else {
            // Formatting happens only when arguments are given. error("Failed %s", "x") gives
            // "Failed x", while "100%" with no arguments passes through unchanged.
            if (args.length > 0)
                message = String.format(message, args);

            if (t != null) {
                StringWriter stringWriter = new StringWriter(256);
                PrintWriter printWriter = new PrintWriter(stringWriter, false);
                t.printStackTrace(printWriter);
                printWriter.flush();

                // The formatted text comes first, then a newline, then the full stack trace.
                message = message + "\n" + stringWriter.toString();
            }
        }

        log(tag, priority, message);
    }

    public void verbose(String message, Object... args) {
        formatAndLog(Log.VERBOSE, null, message, args);
    }

    public void warn(String message, Object... args) {
        formatAndLog(Log.WARN, null, message, args);
    }

    public void wtf(String message, Object... args) {
        // wtf maps to Log.ASSERT, the highest Android priority.
        formatAndLog(Log.ASSERT, null, message, args);
    }

    public abstract void log(String tag, int priority, String message);
}
