package app.xmr;

import android.os.RemoteException;
import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import uk.org.galrivio.xmr.XmrMessage;

/**
 * Thread polling a 0MQ subscription on a pair of (control,data) sockets.
 *
 * Control socket can be sent a byte stream to request termination, this will
 * cause this thread to terminate as soon as possible.
 */
public final class MessagePump extends Thread {
    public volatile ActivityListener listener = null; // might be null if no registration
    public String address;
    public String topic;
    public ZContext context;

    @Override
    public void run() {
        // Built from the given context and closed in the finally block on every exit path,
        // including the returns inside the loop.
        final ZContext zctx = ZContext.shadow(context);
        try {
            final ZMQ.Poller poller = zctx.createPoller(2);
            // socket type 0: PAIR
            final ZMQ.Socket control = zctx.createSocket(SocketType.PAIR);
            // A PAIR peer bound to this inproc address can send any bytes here to stop the thread.
            control.connect("inproc://xmrctl");
            // socket type 2: SUB
            final ZMQ.Socket subscriber = zctx.createSocket(SocketType.SUB);
            // address is the publisher endpoint.
            subscriber.connect(address);
            // option 6: subscribe to XMR messages on the topic
            subscriber.subscribe(topic.getBytes());
            // subscribe to connection healthcheck
            subscriber.subscribe("H".getBytes());
            // index #0: are we still supposed to be running?
            poller.register(control, ZMQ.Poller.POLLIN);
            // index #1: new messages from PUB/SUB ?
            poller.register(subscriber, ZMQ.Poller.POLLIN);
            // Event loop: runs until interrupted, told to stop or context terminated
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    poller.poll();
                    // The control socket is checked first, so a stop request wins over pending
                    // data.
                    if (poller.pollin(0)) {
                        control.recv();
                        return; // someone told us to shutdown
                    } else if (poller.pollin(1)) {
                        final XmrMessage cmd = new XmrMessage();
                        // Each message is read as three frames, stored in topic, secondFrame and
                        // payload in arrival order.
                        cmd.topic = subscriber.recvStr();
                        cmd.secondFrame = subscriber.recvStr();
                        cmd.payload = subscriber.recvStr();
                        // The field is read once into a local, so a concurrent register() cannot
                        // swap it between the null check and the call.
                        final ActivityListener listener = this.listener;
                        if (listener != null) {
                            // A RemoteException here is not a ZMQException, so it leaves the loop
                            // through the outer handler and ends the thread.
                            listener.deliver(cmd);
                        }
                    }
                } catch (ZMQException ex) {
                    // ETERM: the context has been terminated
                    if (ex.getErrorCode() == ZMQ.Error.ETERM.getCode()) return;
                    Log.e("XFA:Subscriber", "Error processing message: " + ex.getMessage());
                    // Other 0MQ errors are reported to the listener with error set, and polling
                    // continues.
                    final XmrMessage cmd = new XmrMessage();
                    cmd.payload = ex.getMessage();
                    cmd.error = true;
                    final ActivityListener listener = this.listener;
                    if (listener != null) {
                        listener.deliver(cmd);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure ends the thread. The listener gets one error message, and a
            // failure to deliver that message is only logged.
            Log.e("XFA:Subscriber", "Exception in XMR queue run: " + e.getClass() + "/" + e.getMessage());
            final ActivityListener listener = this.listener;
            if (listener != null) {
                final XmrMessage msg;
                msg = new XmrMessage();
                msg.payload = e.getMessage();
                msg.error = true;
                try {
                    listener.deliver(msg);
                } catch (RemoteException e2) {
                    Log.e("XFA:Subscriber", "Exception sending XMR error message: " + e2.getClass() + "/" + e2.getMessage());
                }
            }
        } finally {
            zctx.close();
        }
    }
}
