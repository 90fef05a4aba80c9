package uk.org.galrivio.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.DispatchRunnable;
import app.event.EventHolder;
import app.xmr.MessagePump;
import app.xmr.SubscriberStub;
import app.xmr.WebSocketHandler;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Bound service that subscribes to the CMS push messages (XMR), either over a web socket
 * (ws:// or wss:// address) or over a 0MQ SUB socket (tcp:// address), and hands every message to
 * the listener registered through SubscriberStub.
 */
public class XmrSubscriberService extends Service {
    private static final String TAG = "XmrSubService";
    public static int instanceCount = 0;

    /** Guards state, webSocket and the reconnect times. */
    public final Object lock = new Object();
    /** 0 not connected, 2 connecting, 3 open. */
    public int state = 0;
    public WebSocket webSocket;
    public WebSocketHandler webSocketHandler;
    public MessagePump messagePump;
    public long reconnectDelay = 10000L;
    public long connectStartedAt;
    public long nextReconnectAt;
    public String address;
    public String key;
    public String channel;

    private ZContext zmqContext;
    private ZMQ.Socket control;
    private ScheduledExecutorService watchdog;

    @Override
    public void onCreate() {
        super.onCreate();
        instanceCount++;
    }

    @Override
    public IBinder onBind(Intent intent) {
        address = intent.getStringExtra("XMR_ADDRESS");
        channel = intent.getStringExtra("XMR_CHANNEL");
        key = intent.getStringExtra("XMR_CMS_KEY");
        Log2.setTag(TAG).debug("onBind: subscribing to %s", address);
        if (address != null && (address.startsWith("ws://") || address.startsWith("wss://"))) {
            webSocketHandler = new WebSocketHandler(new EventHolder(this));
            // The watchdog connects, reconnects after the back-off and closes attempts that hang.
            watchdog = Executors.newSingleThreadScheduledExecutor();
            watchdog.scheduleWithFixedDelay(new DispatchRunnable(this, 14), 0, 5, TimeUnit.SECONDS);
        } else if (address != null) {
            zmqContext = new ZContext();
            // A PAIR peer of the pump's control socket: anything sent here stops the pump.
            control = zmqContext.createSocket(SocketType.PAIR);
            control.bind("inproc://xmrctl");
            messagePump = new MessagePump();
            messagePump.context = zmqContext;
            messagePump.address = address;
            messagePump.topic = channel;
            messagePump.start();
        }
        return new SubscriberStub(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log2.setTag(TAG).debug("onUnbind");
        if (watchdog != null) {
            watchdog.shutdownNow();
            watchdog = null;
        }
        WebSocket socket;
        synchronized (lock) {
            socket = webSocket;
            webSocket = null;
            state = 0;
        }
        if (socket != null) {
            socket.close(1000, "unbound");
        }
        if (messagePump != null) {
            control.send("stop");
            try {
                messagePump.join(2000);
            } catch (InterruptedException ignored) {
            }
            zmqContext.close();
            messagePump = null;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        instanceCount--;
        super.onDestroy();
    }

    /** Opens a new web socket; called with lock held or from the watchdog. */
    public void connect() {
        synchronized (lock) {
            state = 2;
            connectStartedAt = SystemClock.elapsedRealtime();
            Request request = new Request.Builder().url(address).build();
            webSocket = XmdsClient.httpClient.newWebSocket(request, webSocketHandler);
        }
    }

    /** Gives up the socket if it is still the current one, and schedules the next attempt. */
    public void handleFailure(WebSocket socket, String message) {
        synchronized (lock) {
            if (socket != webSocket) {
                return;
            }
            webSocket = null;
            state = 0;
            nextReconnectAt = SystemClock.elapsedRealtime() + reconnectDelay;
            reconnectDelay = Math.min(reconnectDelay * 2, 300000L);
        }
        Log2.setTag(TAG).error("handleFailure: %s", message);
        webSocketHandler.sendError(message);
    }

    public void closeWebSocket(WebSocket socket, String reason) {
        if (socket != null) {
            socket.cancel();
        }
        handleFailure(socket, reason);
    }
}
