package zmqsync;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.log.Log2;

/**
 * A follower's SUB socket on the lead's messages: each message (kind, values) is passed on to the
 * ListenerThread over inproc://syncsub.
 */
public class SubscriberThread extends Thread {
    private final ZContext context;
    private final String address;

    public SubscriberThread(ZContext context, String address) {
        super("SyncSubscriber");
        this.context = context;
        this.address = address;
    }

    /** The values passed on for a message; the receiver of the clock adds its own time. */
    protected String values(String kind, String detail) {
        return detail;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.setReceiveTimeOut(500);
            subscriber.connect(address);
            subscriber.subscribe(ZMQ.SUBSCRIPTION_ALL);
            ZMQ.Socket forward = context.createSocket(SocketType.PUSH);
            forward.connect(ListenerThread.ENDPOINT);
            while (!isInterrupted()) {
                String kind = subscriber.recvStr();
                if (kind == null) {
                    continue;
                }
                String detail = subscriber.hasReceiveMore() ? subscriber.recvStr() : "";
                forward.sendMore(kind);
                forward.send(values(kind, detail));
            }
        } catch (Exception e) {
            Log2.setTag("XFA:SyncSubscribeService").debug("%s ended: %s", getName(), e.getMessage());
        }
    }
}
