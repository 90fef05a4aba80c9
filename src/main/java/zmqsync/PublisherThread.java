/*
 * Sends each message taken off a queue, which PublisherBinder.publish fills, from a PUB socket
 * bound on all interfaces at the given port. The loop stops once requestStop sets the flag or the
 * thread is interrupted.
 */
package zmqsync;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.sync.SyncMessage;

/**
 * The sync lead's PUB socket: every queued message goes out to the followers as two frames,
 * summary (the kind) and detail (its values).
 */
public final class PublisherThread extends Thread {
    private final ZContext context;
    private final int port;
    private volatile boolean stopRequested;
    public final LinkedBlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<>();

    public PublisherThread(ZContext context, int port) {
        super("SyncPublisher");
        this.context = context;
        this.port = port;
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        try {
            // The socket is created inside run so that only this thread uses it.
            ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
            publisher.bind("tcp://*:" + port);
            while (!stopRequested && !isInterrupted()) {
                // The 100 ms wait bounds how long a stop request goes unseen while the queue is
                // empty.
                SyncMessage message = queue.poll(100, TimeUnit.MILLISECONDS);
                if (message != null) {
                    publisher.sendMore(message.summary);
                    // A null detail is sent as an empty frame, so followers always get two frames.
                    publisher.send(message.detail == null ? "" : message.detail);
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            Log2.setTag("XFA:SyncPublishService").error("PublisherThread: %s", e.getMessage());
        }
    }
}
