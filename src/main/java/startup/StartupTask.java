package startup;

import android.content.Context;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Registers the display with the CMS on its own thread. start() waits for the answer (at most
 * TIMEOUT_MS), so XmdsClient.isRegistered() and lastStatusMessage are current when it returns.
 */
public final class StartupTask implements Runnable {
    public static final long TIMEOUT_MS = 60000L;

    public final Context context;
    public volatile boolean registered;

    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            registered = XmdsClient.register(context);
            Log2.setTag("StartupTask").info("register: %s, %s", registered ? "registered" : "not registered", XmdsClient.lastStatusMessage);
        } catch (Exception e) {
            Log2.setTag("StartupTask").error("register: e = %s", e.getMessage());
        }
    }

    public void start() {
        Thread thread = new Thread(this, "StartupTask");
        thread.start();
        try {
            thread.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
