package zmqsync;

import android.os.SystemClock;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.log.Log2;

/**
 * The sync lead's clock: publishes its uptime tick every half second, so that followers can move
 * the lead's start ticks into their own clock.
 */
public final class RelayThread extends Thread {
    public ZContext zmqContext;
    public int port;

    public RelayThread() {
        super("SyncRelay");
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket publisher = zmqContext.createSocket(SocketType.PUB);
            publisher.bind("tcp://*:" + port);
            while (!isInterrupted()) {
                publisher.sendMore("clock");
                publisher.send(Long.toString(SystemClock.uptimeMillis()));
                Thread.sleep(500);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            Log2.setTag("XFA:SyncPublishService").error("RelayThread: %s", e.getMessage());
        }
    }
}
