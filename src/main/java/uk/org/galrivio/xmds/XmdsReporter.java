package uk.org.galrivio.xmds;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.task.GetResourceTask;
import app.tasks.WidgetDataTask;
import app.xmds.XmdsException;
import report.ErrorReport;

/**
 * Runs everything the player hands to the CMS (log lines, proof of play, status, screenshots,
 * widget data, shell commands, ad downloads) on one small executor, off the caller's thread.
 * The old names of each entry point stay as one-line aliases.
 *
 * <p>The collection (XmdsService) holds this object's lock while it downloads files; ad downloads
 * wait for it.
 */
public final class XmdsReporter
{
    public static final XmdsReporter instance = new XmdsReporter();

    public final ExecutorService executor;

    public XmdsReporter() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "XmdsReporter-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /**
     * Queues a line for the CMS log. alsoLocal writes it to logcat as well; it never goes through
     * Log2, whose ServerLogger would queue it again.
     */
    public static void report(ErrorReport report, boolean alsoLocal) {
        if (alsoLocal) {
            report.logLocally();
        }
        instance.executor.execute(report);
    }

    public static void reportError(ErrorReport report, boolean alsoLocal) { report(report, alsoLocal); }

    public static void send(ErrorReport report, boolean alsoLocal) { report(report, alsoLocal); }

    public static void sendReport(ErrorReport report, boolean alsoLocal) { report(report, alsoLocal); }

    public static void submitError(ErrorReport report, boolean alsoLocal) { report(report, alsoLocal); }

    public static void submit(ErrorReport report, boolean alsoLocal) { report(report, alsoLocal); }

    /** Queues a display event (category such as "Network Cycle", type "start", "end" or "both"). */
    public static void report(Context context, String category, String type, String ref, String message) {
        report(new ErrorReport(context, category, type, ref, message), true);
    }

    public static void recordEvent(Context context, String category, String type, String ref, String message) { report(context, category, type, ref, message); }

    public static void sendAlert(Context context, String category, String type, String ref, String message) { report(context, category, type, ref, message); }

    /** Sends a screenshot, a location or a status value. */
    public static void submit(LocationReport report) {
        instance.executor.execute(report);
    }

    public static void reportLocation(LocationReport report) { submit(report); }

    public static void submitScreenshot(LocationReport report) { submit(report); }

    public static void submitStatus(LocationReport report) { submit(report); }

    /** Runs a shell command off the caller's thread. */
    public static void execute(Runnable command) {
        instance.executor.execute(command);
    }

    public static void run(Runnable command) { execute(command); }

    public static void runShell(Runnable command) { execute(command); }

    public static void submit(Runnable command) { execute(command); }

    /** Fetches a widget resource on the caller's thread: the file is there when this returns. */
    public static void execute(GetResourceTask task) throws XmdsException {
        task.run();
    }

    public static void submitWidgetData(WidgetDataTask task) {
        instance.executor.execute(task);
    }
}
