/*
 * Logs the start, or tears down the sync subscriber's three threads and its 0MQ context, treating
 * any kind other than 0 as a stop.
 */
package zmqsync;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.sync.SyncSubscriberService;

/** Start (0) or stop (1) of the sync subscriber's threads. */
public final class ServiceTask implements Runnable {
    private final SyncSubscriberService service;
    private final int kind;

    public ServiceTask(SyncSubscriberService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            Log2.setTag("XFA:SyncSubscribeService").verbose("start: subscribed to %s:%s", service.address, service.port);
            return;
        }
        Log2.setTag("XFA:SyncSubscribeService").verbose("stop");
        // Threads that were never created are null and are skipped in both loops.
        Thread[] threads = {service.subscriberThread, service.receiverThread, service.listenerThread};
        for (Thread thread : threads) {
            if (thread != null) {
                thread.interrupt();
            }
        }
        // Closing the context ends any receive still blocked.
        if (service.zmqContext != null) {
            service.zmqContext.close();
        }
        // Each join waits at most 2 s, so a stop can block for up to 6 s in all.
        for (Thread thread : threads) {
            try {
                if (thread != null) {
                    thread.join(2000);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
