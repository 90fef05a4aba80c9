/*
 * Receives OkHttp web socket events for the XMR subscriber service and turns them into XmrMessage
 * callbacks on the registered listener. Text frames become messages, while binary frames and
 * failed init sends become error reports. Close events go to the owning EventHolder, and failures
 * go to the service's handleFailure. The service's socket, state and reconnect delay are read or
 * changed under the service's lock. onOpen ignores any socket that is no longer the service's
 * current one.
 */
package app.xmr;

import android.util.Log;

import app.event.EventHolder;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrSubscriberService;

public final class WebSocketHandler extends WebSocketListener {
    /**
     * Volatile because register() sets it from another thread while socket callbacks read it. Each
     * use copies it to a local first, so a concurrent change to null cannot fall between the check
     * and the call.
     */
    public volatile ActivityListener listener;

    // Forwards an error message to the registered listener
    public void sendError(String err) {
        final ActivityListener listener = this.listener;
        if (listener != null) {
            try {
                final XmrMessage cmd;
                cmd = new XmrMessage();
                cmd.payload = err;
                cmd.error = true;
                listener.deliver(cmd);
            } catch (Exception e) {
                Log.e("WebSocketListener", "sendError: unable to send: "+e.getMessage());
            }
        }
    }

    public final EventHolder owner;

    public WebSocketHandler(EventHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        owner.onSocketClosed(webSocket, code, reason);
    }

	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
        // reply to the close with a normal closure code
        try {
            // 1000 is the normal-closure status code. A failure here is only logged, so the owner
            // is still told about the close.
            webSocket.close(1000, null);
        } catch (Exception e) {
            Log.e("WebSocketListener", "onClosing: error replying to close: " + e.getMessage());
        }
        owner.onSocketClosed(webSocket, code, reason);
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        final StringBuilder sb = new StringBuilder("XMR web socket failed: ");
        // Example: an IOException with message "reset" and a 502 response with message "Bad
        // Gateway" gives "XMR web socket failed: IOException/reset, HTTP 502 Bad Gateway".
        sb.append(t == null ? "unknown" : t.getClass().getSimpleName() + "/" + t.getMessage());
        if (response != null) {
            sb.append(", HTTP ");
            sb.append(response.code());
            sb.append(" ");
            sb.append(response.message());
        }
        ((XmrSubscriberService) owner.target).handleFailure(webSocket, sb.toString());
	}

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // A text frame from the current socket sets the reconnect delay back to 10000 ms.
        // Comparing against service.webSocket under the lock keeps a replaced socket from changing
        // it.
        synchronized (((XmrSubscriberService) owner.target).lock) {
            final XmrSubscriberService service = (XmrSubscriberService) owner.target;
            if (webSocket == service.webSocket) {
                service.reconnectDelay = 10000L;
            }
        }
        try {
            final XmrMessage cmd;
            cmd = new XmrMessage();
            // A bare "H" is the healthcheck and gets topic "H", like the 0MQ healthcheck topic.
            // Everything else is tagged WebSocket, with the raw text as payload.
            if (text.equalsIgnoreCase("H")) {
                cmd.topic = "H";
            } else {
                cmd.topic = "WebSocket";
            }
            // Web socket frames have no second part, so NA fills that field.
            cmd.secondFrame = "NA";
            cmd.payload = text;
            final ActivityListener listener = this.listener;
            if (listener != null) {
                listener.deliver(cmd);
            }
        } catch (Exception e) {
            // Any failure, including a RemoteException from deliver, is only logged and the frame
            // is dropped.
            Log.e("WebSocketListener", "onMessage: failed to decode and send");
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        Log.e("WebSocketListener", "onMessage: unexpected binary frame of " + bytes.size() + " bytes, discarded");
        sendError("XMR sent an unexpected binary frame of " + bytes.size() + " bytes, which has been discarded");
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        synchronized (((XmrSubscriberService) owner.target).lock) {
            final XmrSubscriberService service = (XmrSubscriberService) owner.target;
            // ignore sockets that have since been replaced
            if (webSocket != service.webSocket) {
                return;
            }
            // State becomes 3 only while this socket is still current, and before init is sent.
            service.state = 3;
        }
        boolean sent;
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "init");
            json.put("key", ((XmrSubscriberService) owner.target).key);
            json.put("channel", ((XmrSubscriberService) owner.target).channel);
            // OkHttp's send returns false when the socket is closing or its outgoing queue is
            // full. That result and any exception while building the message both lead to
            // handleFailure.
            sent = webSocket.send(json.toString());
        } catch (Exception e) {
            Log.e("XmrSubService", "onOpen: init message rejected: " + e.getMessage());
            sent = false;
        }

        if (sent) {
            Log.i("XmrSubService", "onOpen: connected and registered on channel");
        } else {
            ((XmrSubscriberService) owner.target).handleFailure(webSocket, "Unable to send init message");
        }
    }
}
