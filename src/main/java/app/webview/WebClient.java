/*
 * Handles page loads, errors, HTTP authentication, renderer loss and URL loading for the WebViews
 * of data connectors (kind 0) and web view widgets. When a page finishes, it injects display tags
 * and, for data connectors, calls initialise first. On errors or renderer loss, a widget is hidden
 * or torn down. Every navigation and resource request is first checked against NetworkPolicy.
 * onPageFinished treats any non-zero kind as a widget, while the other callbacks give widget
 * handling only to kind 1 and use the WebViewClient defaults otherwise.
 */
package app.webview;

import android.os.Build;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.base.Strings;

import net.suatv.local.NetworkPolicy;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import app.events.PageLoadEvent;
import app.media.JsCallback;
import app.media.WebViewWidget;

import uk.org.galrivio.log.CompositeLogger;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Web client for data connectors (kind 0) and web view widgets (kind 1).
 */
public final class WebClient extends WebViewClient {

    public final Object owner;
    public final int kind;

    public WebClient(final Object owner, final int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        switch (this.kind) {
        default: {
            final CompositeLogger logger = Log2.setTag("XFA:WebView");
            logger.info("onPageFinished: %s, url: %s", ((WebViewWidget) owner).describe(), url);
            final WebViewWidget widget = (WebViewWidget) owner;
            final WebView webView = widget.webView;
            if (webView != null) {
                // The typeof guard makes the script do nothing on pages without xiboIC. For
                // example, media id 31 yields xiboIC.set(31, 'displayTags', <tags json>).
                webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.set(" + widget.getMediaId() + ", 'displayTags', " + PlayerSettings.getTagsJson() + ");}", new JsCallback(widget, 2));
            }
            // A widget that has already started is told it is visible only once its page has
            // loaded.
            if (widget.started) {
                widget.notifyVisible();
            }
            break;
        }
        case 0:
            final CompositeLogger logger2 = Log2.setTag("DataConnector");
            logger2.debug("onPageFinished: %s, url: %s", DataConnector.class.cast(owner).describe(), url);
            final DataConnector dataConnector = DataConnector.class.cast(owner);
            String script = "window.dataConnector.initialise(" + dataConnector.dataSetId + ", ";
            final String params = dataConnector.params;
            final StringBuilder sb = new StringBuilder(script);
            // params is turned into a string before quoting, so null becomes the string "null":
            // dataSetId 7 with null params gives window.dataConnector.initialise(7, "null");.
            final StringBuilder sb2 = sb.append(JSONObject.quote(String.valueOf(params)));
            final String suffix = ");";
            final String initScript = sb2.append(suffix).toString();
            // The connector's WebView is used without a null check, so this path needs the view
            // still assigned, i.e. not yet cleared by stop.
            final WebView connectorView = dataConnector.webView;
            final ScriptCallback callback = new ScriptCallback(this, 0);
            connectorView.evaluateJavascript(initScript, callback);
            // setDisplayTags is queued after initialise on the same view, so the page gets the id
            // and params before the tags.
            script = "window.dataConnector.setDisplayTags(" + PlayerSettings.getTagsJson() + ");";
            dataConnector.webView.evaluateJavascript(script, new ScriptCallback(this, 1));
        }
    }

    @Override
    public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        switch (this.kind) {
        default: {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            return;
        }
        case 1: {
            Log2.setTag("XFA:WebView").error("onReceivedError: %s, Code = %s, Description = %s", new Object[]{failingUrl, errorCode, description});
            final WebViewWidget widget = (WebViewWidget) owner;
            // With a page load error trigger set, the widget stays alive but hidden and the
            // trigger is sent on a PageLoadEvent. Without a trigger, the whole view is torn down.
            if (!Strings.isNullOrEmpty(widget.pageLoadErrorTrigger)) {
                Log2.setTag("XFA:WebView").info("onReceivedError: processing page load trigger %s", widget.pageLoadErrorTrigger);
                webView.setVisibility(View.GONE);
                EventBus.getDefault().post(new PageLoadEvent(widget.pageLoadErrorTrigger, 0));
            }
            else {
                Log2.setTag("Scene").info("onReceivedError: removing view on web view error.");
                widget.destroyView();
            }
            return;
        }
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView webView, final HttpAuthHandler httpAuthHandler, final String host, final String realm) {
        switch (this.kind) {
        default: {
            super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
            return;
        }
        case 1: {
            final WebViewWidget widget = (WebViewWidget) owner;
            try {
                // If either option is null, isEmpty throws NullPointerException. That exception is
                // caught so the request falls through to cancel, and both values must be non-empty
                // to proceed.
                final String username = widget.options.getOption("username");
                final String password = widget.options.getOption("password");
                if (!username.isEmpty() && !password.isEmpty()) {
                    httpAuthHandler.proceed(username, password);
                    return;
                }
            }
            catch (NullPointerException ex) {}
            // Without credentials the request is refused rather than left waiting.
            httpAuthHandler.cancel();
            return;
        }
        }
    }

    @Override
    public boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
        switch (this.kind) {
        default: {
            // Handled here, so the system does not end the player; the data connector's view is
            // dropped when its layout stops.
            Log2.setTag("DataConnector").error("onRenderProcessGone: web view gone");
            return true;
        }
        case 1: {
            // didCrash is only available from API 26, so older versions can only log an unknown
            // reason.
            if (Build.VERSION.SDK_INT >= 26) {
                if (!renderProcessGoneDetail.didCrash()) {
                    Log2.setTag("XFA:WebView").error("onRenderProcessGone: web view ran out of memory");
                }
                else {
                    Log2.setTag("XFA:WebView").error("onRenderProcessGone: web view crashed");
                }
            }
            else {
                Log2.setTag("XFA:WebView").error("onRenderProcessGone: unknown reason");
            }
            final WebViewWidget widget = (WebViewWidget) owner;
            // After teardown, a started widget with a player has its tickRunnable run on the UI
            // thread. Returning true reports the loss as handled, so the system does not end the
            // process.
            widget.destroyView();
            if (widget.player != null && widget.started) {
                widget.player.runOnUiThread(widget.tickRunnable);
            }
            return true;
        }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        // A blocked URL returns true, which cancels the navigation for every kind. Kind 1 returns
        // false for all other URLs so the WebView loads them itself.
        if (NetworkPolicy.isBlockedUrl(url)) {
            return true;
        }
        switch (this.kind) {
        default: {
            return super.shouldOverrideUrlLoading(webView, url);
        }
        case 1: {
            return false;
        }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // Both overloads defer to NetworkPolicy.intercept. A non-null response is served in place
        // of the network load, while null lets the WebView fetch the resource normally.
        return NetworkPolicy.intercept(request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        return NetworkPolicy.intercept(url);
    }
}
