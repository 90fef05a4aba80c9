/*
 * Holds one data connector created from a schedule element: its data set id, schedule id, decoded
 * parameters and script, plus the WebView that runs it, which is assigned elsewhere. describe and
 * key format the ids for logs and lookups. equals treats two instances with the same ids as one,
 * and stop tears down and releases the WebView.
 */
package app.webview;

import app.core.SceneLayout;

import android.os.Build;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.net.URLDecoder;
import java.util.Random;

import org.w3c.dom.Element;

import uk.org.galrivio.log.Log2;

/**
 * DataConnector
 */
public final class DataConnector {

    public final int instanceId;
    public WebView webView;
    public int dataSetId;
    public int scheduleId;
    public String params;
    public String js;

    public DataConnector() {
        super();
        // Yields a value from 20 to 10019, used only to tag the WebView when it is stopped.
        this.instanceId = new Random().nextInt(10000) + 20;
    }

    public static DataConnector createFromScheduleElement(final Element element) {
        final DataConnector dataConnector = new DataConnector();
        Log2.setTag("DataConnector").info("createFromScheduleElement");
        // A missing or non-numeric scheduleid or dataSetId makes parseInt throw, and the exception
        // propagates to the caller.
        dataConnector.scheduleId = Integer.parseInt(element.getAttribute("scheduleid"));
        dataConnector.dataSetId = Integer.parseInt(element.getAttribute("dataSetId"));
        dataConnector.js = element.getAttribute("js");
        final String attribute = element.getAttribute("dataParams");
        // params stays null when dataParams is absent or cannot be decoded. Decoding turns, for
        // example, a%20b into "a b".
        if (!Strings.isNullOrEmpty(attribute)) {
            try {
                dataConnector.params = URLDecoder.decode(attribute, "UTF-8");
            } catch (Exception ex) {
                Log2.setTag("DataConnector").error("createFromScheduleElement: %s, unable to decode params", dataConnector.describe());
            }
        }
        return dataConnector;
    }

    public final String describe() {
        // With dataSetId 5 and scheduleId 12 this gives "dataConnector: 5(12)", and key gives
        // "5(12)".
        return new StringBuilder("dataConnector: ").append(dataSetId).append("(").append(scheduleId).append(")").toString();
    }

    public final String key() {
        return new StringBuilder().append(dataSetId).append("(").append(scheduleId).append(")").toString();
    }

    public void stop(final SceneLayout sceneLayout) {
        Log2.setTag("DataConnector").info("stop: %s", describe());
        if (this.webView != null) {
            try {
                try {
                    this.webView.onPause();
                    this.webView.removeAllViews();
                    this.webView.destroyDrawingCache();
                } catch (Exception ex) {
                    Log2.setTag("DataConnector").error("stop: %s, clear resources error: %s", new Object[]{this.describe(), ex.getMessage()});
                }
                if (Build.VERSION.SDK_INT < 28) {
                    this.webView.loadUrl("about:blank");
                }
                this.webView.setTag(this.instanceId + "_dataConnector");
                ((AbsoluteLayout) sceneLayout.container).removeView(this.webView);
                this.webView.destroy();
            } catch (Exception e) {
                Log2.setTag("DataConnector").error("stop: %s, error: %s", new Object[]{this.describe(), e.getMessage()});
            } finally {
                // Clearing the field in finally makes a repeated stop a no-op, even if teardown
                // failed part way.
                this.webView = null;
            }
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataConnector)) {
            return false;
        }
        final DataConnector dataConnector = (DataConnector)obj;
        // Equality rests only on the two ids inside describe, so the WebView, params and
        // instanceId play no part.
        return dataConnector.describe().equals(this.describe());
    }

}
