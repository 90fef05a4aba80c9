/*
 * Exposes methods to JavaScript running in a data connector's WebView. makeRequest performs an
 * HTTP call on the script's behalf and returns a JSON summary. notifyHost and setCriteria post
 * events on the default EventBus, and setData stores a value in the shared LocalDataManager map.
 * As JavascriptInterface methods, they run on the WebView's bridge thread, not the UI thread, when
 * called from script.
 */
package app.webview;

import de.greenrobot.event.EventBus;
import app.core.CriteriaManager;
import app.core.LocalDataManager;
import app.core.TextHolder;
import app.events.CriteriaChangedEvent;
import app.events.WidgetDataAvailableEvent;

import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * DataConnectorInterface
 */
public final class DataConnectorInterface {

    @JavascriptInterface
    public String makeRequest(final String urlStr, final String method, final String headerString, final String body) {
        Log2.setTag("DataConnectorInterface").info("makeRequest: %s %s", method, urlStr);
        final JSONObject result = new JSONObject();
        try {
            // Derives a client from the shared XMDS client with a 10 second connect timeout;
            // execute below blocks the calling thread until the response arrives.
            final OkHttpClient client = XmdsClient.httpClient.newBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
            final Request.Builder requestBuilder = new Request.Builder().url(urlStr);
            if (headerString != null && !headerString.isEmpty()) {
                // Headers arrive as a JSON array of objects with key and value, e.g.
                // [{"key":"Accept","value":"text/plain"}]. A malformed entry throws and is
                // reported like a failed request.
                final JSONArray headersArray = new JSONArray(headerString);
                for (int i = 0; i < headersArray.length(); ++i) {
                    final JSONObject header = headersArray.getJSONObject(i);
                    requestBuilder.addHeader(header.getString("key"), header.getString("value"));
                }
            }
            // Only POST, in any letter case, sends a body, which is empty when body is null; every
            // other method, including null, becomes GET.
            if (method != null && method.equalsIgnoreCase("POST")) {
                requestBuilder.post(RequestBody.create((body == null) ? "" : body, null));
            } else {
                requestBuilder.get();
            }
            final Response response = client.newCall(requestBuilder.build()).execute();
            try {
                result.put("status", response.code());
                result.put("message", response.message());
                if (response.body() != null) {
                    // peekBody copies at most 5242880 bytes (5 MiB), so longer bodies are
                    // truncated in data.
                    result.put("data", response.peekBody(5242880L).string());
                }
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } catch (Exception e) {
            try {
                Log2.setTag("DataConnectorInterface").error("makeRequest: e = %s", e.getMessage());
                // Any thrown failure, such as a bad URL or a timeout, is reported as status 404
                // with the exception message. An HTTP error response instead keeps its real code.
                result.put("status", 404);
                result.put("message", e.getMessage());
            } catch (JSONException ex) {
                return "{\"status\":500}";
            }
        }
        return result.toString();
    }

    @JavascriptInterface
    public void notifyHost(final String message) {
        Log2.setTag("DataConnectorInterface").info("notifyHost: %s", message);
        EventBus.getDefault().post(new WidgetDataAvailableEvent(message));
    }

    @JavascriptInterface
    public void setData(final String key, final String value) {
        Log2.setTag("DataConnectorInterface").info("setData: %s", key);
        final LocalDataManager wrapper = LocalDataManager.getInstance();
        Log2.setTag("LocalDataManager").info("addOrReplace: setting %s with value %s", key, value);
        // The new holder replaces any earlier value stored under the same key.
        final TextHolder holder = new TextHolder();
        holder.text = value;
        ((HashMap) wrapper.data).put(key, holder);
    }

    @JavascriptInterface
    public void setCriteria(final String key, final String value, final int expire) {
        Log2.setTag("DataConnectorInterface").info("setCriteria: %s", key);
        // expire sits between key and value in putCriterion's argument order. The event is posted
        // only after the criterion is stored.
        CriteriaManager.getInstance().putCriterion(key, expire, value);
        EventBus.getDefault().post(new CriteriaChangedEvent());
    }
}
