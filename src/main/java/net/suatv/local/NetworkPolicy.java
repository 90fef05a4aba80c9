package net.suatv.local;

import android.webkit.WebResourceResponse;

/**
 * Request policy for widget web views. The tree holds no block list, so every url is allowed and
 * every request loads normally.
 */
public final class NetworkPolicy {
    private NetworkPolicy() {
    }

    /**
     * True stops the web view from navigating to url.
     */
    public static boolean isBlockedUrl(String url) {
        return false;
    }

    /**
     * A response to serve instead of loading url, or null to load it normally.
     */
    public static WebResourceResponse intercept(String url) {
        return null;
    }
}
