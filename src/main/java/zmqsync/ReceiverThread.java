package zmqsync;

import android.os.SystemClock;

import org.zeromq.ZContext;

/**
 * A follower's SUB socket on the lead's clock (port + 1): each tick is passed on with the local
 * uptime at which it arrived.
 */
public final class ReceiverThread extends SubscriberThread {

    public ReceiverThread(ZContext context, String address) {
        super(context, address);
        setName("SyncReceiver");
    }

    @Override
    protected String values(String kind, String detail) {
        return detail + "," + SystemClock.uptimeMillis();
    }
}
