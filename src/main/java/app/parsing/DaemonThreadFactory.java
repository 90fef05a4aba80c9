package app.parsing;

import java.util.concurrent.ThreadFactory;

/**
 * Creates the named daemon thread that runs the panel commands.
 */
public final class DaemonThreadFactory implements ThreadFactory {

    @Override public Thread newThread(Runnable runnable) {
        final Thread worker = new Thread(runnable, "SharpControl");
        // Daemon, so a pending panel command never keeps the JVM alive.
        worker.setDaemon(true);
        return worker;
    }
}
