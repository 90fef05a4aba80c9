/*
 * Logs the results of scripts the web client evaluates in a data connector's WebView. Kind 0
 * labels the result as the initialise call, and any other kind labels it as setDisplayTags.
 */
package app.webview;

import android.webkit.ValueCallback;

import uk.org.galrivio.log.Log2;

/**
 * Logs the results of the data connector scripts run by the web client.
 */
public final class ScriptCallback implements ValueCallback {

    public final int kind;
    public final WebClient owner;

    public ScriptCallback(final WebClient owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(final Object object) {
        switch (this.kind) {
        default: {
            final Object[] array = new Object[2];
            // Reaches the DataConnector through the WebClient's owner, so a callback built from a
            // widget's WebClient would throw ClassCastException. The value logged is the result
            // string that evaluateJavascript delivers.
            array[0] = DataConnector.class.cast(owner.owner).describe();
            array[1] = String.class.cast(object);
            Log2.setTag("DataConnector").debug("xiboDC.setDisplayTags: %s, callback: %s", array);
            break;
        }
        case 0:
            final Object[] array2 = new Object[2];
            array2[0] = DataConnector.class.cast(owner.owner).describe();
            array2[1] = String.class.cast(object);
            Log2.setTag("DataConnector").debug("xiboDC.initialise: %s, callback: %s", array2);
            break;
        }
    }

}
