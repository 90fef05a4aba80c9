package app.event;

import okhttp3.WebSocket;

import uk.org.galrivio.xmr.XmrSubscriberService;

/**
 * Holds the XMR subscriber service for the web socket callbacks. A socket is reported closed once,
 * although OkHttp may call both onClosing and onClosed for it.
 */
public final class EventHolder {
    public final Object target;
    private WebSocket closed;

    public EventHolder(Object target) {
        this.target = target;
    }

    public void onSocketClosed(WebSocket webSocket, int code, String reason) {
        synchronized (this) {
            if (webSocket == closed) {
                return;
            }
            closed = webSocket;
        }
        ((XmrSubscriberService) target).handleFailure(webSocket, "XMR web socket closed: " + code + " " + reason);
    }
}
