/*
 * Routes WebView console output and JavaScript alerts into the player log, choosing the owner type
 * and log tag by kind. Kind 0 treats the owner as a DataConnector, and every other kind treats it
 * as a WebViewWidget. The owner is cast on each call, so a kind that does not match the owner's
 * real type throws ClassCastException. Both callbacks return true, telling the WebView the event
 * was handled so it does not apply its own default.
 */
package app.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.media.WebViewWidget;

import uk.org.galrivio.log.Log2;

/**
 * Chrome client for data connectors (kind 0) and web view widgets (any other kind).
 */
public final class ChromeClient extends WebChromeClient {

    public final Object owner;
    public final int kind;

    public ChromeClient(final Object owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Widget messages all log at info. Only data connector messages map the console level:
        // ERROR to error, WARNING to warn, and everything else to debug.
        switch (this.kind) {
        default: {
            Log2.setTag("XFA:WebView")
                .info("console: %s. %s @ %s: %s", ((WebViewWidget) owner).describe(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            return true;
        }
        case 0:
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    Log2.setTag("DataConnector").error("console: %s. %s @ %s: %s", new Object[]{
                        ((DataConnector) owner).describe(),
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId(),
                    });
                    break;
                case WARNING:
                    Log2.setTag("DataConnector").warn("console: %s. %s @ %s: %s", new Object[]{
                        ((DataConnector) owner).describe(),
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId(),
                    });
                    break;
                default:
                    Log2.setTag("DataConnector").debug("console: %s. %s @ %s: %s", new Object[]{
                        ((DataConnector) owner).describe(),
                        consoleMessage.message(),
                        consoleMessage.lineNumber(),
                        consoleMessage.sourceId(),
                    });
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        switch (this.kind) {
        default: {
            Log2.setTag("XFA:WebView").debug("jsAlert: %s. %s from %s", ((WebViewWidget) owner).describe(), message, url);
            // Cancelling the result closes the alert at once, so scripts never wait on a dialog
            // that is never shown.
            result.cancel();
            return true;
        }
        case 0:
            Log2.setTag("DataConnector").debug("jsAlert: %s. %s from %s", ((DataConnector) owner).describe(), message, url);
            result.cancel();
            return true;
        }
    }

}
