package app.media;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.Log2;

/**
 * Logs the result of a script run in a widget's page: kind 0 the visible notice, kind 1 the data
 * notice from the layout, kind 2 the display tags set when the page has loaded.
 */
public final class JsCallback implements ValueCallback<String> {
    public final WebViewWidget widget;
    public final int kind;

    public JsCallback(WebViewWidget widget, int kind) {
        this.widget = widget;
        this.kind = kind;
    }

    @Override
    public void onReceiveValue(String value) {
        switch (kind) {
            case 0:
                Log2.setTag("XFA:WebView").verbose("setVisible: %s, callback: %s", widget.describe(), value);
                break;
            case 1:
                Log2.setTag("XFA:WebView").verbose("notifyData: %s, callback: %s", widget.describe(), value);
                break;
            default:
                Log2.setTag("XFA:WebView").verbose("displayTags: %s, callback: %s", widget.describe(), value);
                break;
        }
    }
}
