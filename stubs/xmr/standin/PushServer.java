// Stand-in for the CMS's push-message server (XMR): publishes the messages it is given to the
// players on loopback, over a 0MQ PUB socket and over a web socket endpoint (/xmr).
package xmr.standin;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class PushServer extends NanoWSD {
    private final ZContext context = new ZContext();
    private final ZMQ.Socket publisher;
    /** Open web sockets, with the channel that each one's init message named. */
    private final Map<Channel, String> sockets = new ConcurrentHashMap<>();

    /** Web sockets on 127.0.0.1:webSocketPort/xmr; 0MQ PUB on tcp://127.0.0.1:zmqPort. */
    public PushServer(int webSocketPort, int zmqPort) {
        super("127.0.0.1", webSocketPort);
        publisher = context.createSocket(SocketType.PUB);
        publisher.bind("tcp://127.0.0.1:" + zmqPort);
    }

    /** Sends a message to every subscriber of the channel: three frames on 0MQ, a text frame on web sockets. */
    public synchronized void publish(String channel, String payload) throws IOException {
        publisher.sendMore(channel);
        publisher.sendMore("NA");
        publisher.send(payload);
        for (Map.Entry<Channel, String> socket : sockets.entrySet()) {
            if (socket.getValue().equals(channel)) {
                socket.getKey().send(payload);
            }
        }
    }

    /** The health check that keeps the players' heartbeat time. */
    public synchronized void heartbeat() throws IOException {
        publisher.sendMore("H");
        publisher.sendMore("");
        publisher.send("");
        for (Channel socket : sockets.keySet()) {
            socket.send("H");
        }
    }

    /** Number of web sockets that sent their init message. */
    public int subscribers() {
        return sockets.size();
    }

    @Override
    public void stop() {
        super.stop();
        context.close();
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
        return new Channel(session);
    }

    private final class Channel extends WebSocket {
        Channel(IHTTPSession session) {
            super(session);
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                JSONObject init = new JSONObject(frame.getTextPayload());
                if ("init".equals(init.optString("type"))) {
                    sockets.put(this, init.getString("channel"));
                }
            } catch (Exception e) {
                System.err.println("PushServer: bad message " + frame.getTextPayload());
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onPong(WebSocketFrame frame) {
        }

        @Override
        protected void onException(IOException e) {
            sockets.remove(this);
        }
    }

    /** Runs the stand-in: PushServer webSocketPort zmqPort; each line read is "channel payload". */
    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        server.start(NanoWSD.SOCKET_READ_TIMEOUT, false);
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.split(" ", 2);
            server.publish(parts[0], parts.length > 1 ? parts[1] : "");
        }
        server.stop();
    }
}
