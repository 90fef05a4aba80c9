/*
 * Sends each logging call to every sink currently in Log2.loggers. Each sink then formats and
 * writes the message with the tag that Log2.setTag put in its thread-local slot. The short alias
 * methods forward to the main level methods.
 */
package uk.org.galrivio.log;

public final class CompositeLogger extends Logger2 {
    @Override
    public final void debug(String message, Object... args) {
        // The volatile array is read once for the loop, and an empty array means the message goes
        // nowhere.
        for (Logger2 logger : Log2.loggers)
            logger.debug(message, args);
    }

    @Override
    public final void error(Exception e, String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.error(e, message, args);
    }

    @Override
    public final void error(String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.error(message, args);
    }

    @Override
    public final void info(String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.info(message, args);
    }

    @Override
    public final void log(String tag, int priority, String message) {
        // The composite has no tag or output of its own. Each sink's formatAndLog calls that
        // sink's log, so this override is never reached through fan-out and fails if called
        // directly.
        throw new AssertionError("Missing override for log method.");
    }

    @Override
    public final void verbose(String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.verbose(message, args);
    }

    @Override
    public final void warn(String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.warn(message, args);
    }

    @Override
    public final void wtf(String message, Object... args) {
        for (Logger2 logger : Log2.loggers)
            logger.wtf(message, args);
    }

    /**
     * The aliases below map other logging naming styles onto the same level methods without
     * changing behaviour.
     */
    public final void warning(String message, Object... args) { warn(message, args); }

    public final void trace(String message, Object... args) { verbose(message, args); }

    public final void v(String message, Object... args) { verbose(message, args); }

    public final void d(String message, Object... args) { debug(message, args); }

    public final void e(String message, Object... args) { error(message, args); }

    public final void error2(String message, Object... args) { error(message, args); }
}
