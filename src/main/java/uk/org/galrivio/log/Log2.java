/*
 * Static registry of log sinks and entry point for tagged logging. setTag stores the tag in each
 * sink's thread-local slot and returns the shared composite, which then fans the message out.
 */
package uk.org.galrivio.log;

import java.util.ArrayList;

public abstract class Log2 {
    public static final ArrayList loggerList = new ArrayList<Logger2>();
    /**
     * Volatile, so a newly assigned array is seen by every thread. A tag reaches only the sinks
     * present when setTag runs.
     */
    public static volatile Logger2[] loggers = new Logger2[0];
    public static final CompositeLogger composite = new CompositeLogger();

    public static CompositeLogger setTag(String tag) {
        for (Logger2 logger : loggers)
            logger.threadTag.set(tag);

        return composite;
    }

    /**
     * This is the same object as composite, so both names share the same fan-out behaviour.
     */
    public static final CompositeLogger defaultLogger = composite;

    public static CompositeLogger tag(String tag) { return setTag(tag); }

    public static CompositeLogger get(String tag) { return setTag(tag); }

    public static CompositeLogger getLogger(String tag) { return setTag(tag); }
}
