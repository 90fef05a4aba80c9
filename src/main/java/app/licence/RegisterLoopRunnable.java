/*
 * Tells the configuration page to enter its register loop and passes the poll delay in seconds,
 * for example javascript:enterRegisterLoop(30). It touches the WebView, so ConfigInterface posts
 * it to the main looper.
 */
package app.licence;

import android.webkit.WebView;

public final class RegisterLoopRunnable implements Runnable {
    public final ConfigInterface owner;
    public final long delaySeconds;

    public RegisterLoopRunnable(ConfigInterface configInterface, long delaySeconds) {
        this.owner = configInterface;
        this.delaySeconds = delaySeconds;
    }

    @Override
    public final void run() {
        ConfigInterface configInterface = this.owner;
        StringBuilder sb = new StringBuilder("javascript:enterRegisterLoop(");
        configInterface.getClass();
        sb.append(this.delaySeconds).append(")");
        WebView webView = configInterface.webView;
        webView.loadUrl(sb.toString());
    }
}
