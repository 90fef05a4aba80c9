/*
 * Runs the inherited expiry check, then always prepares content with argument 5.
 */
package app.media;

public final class TimedMedia extends WebViewWidget {
    @Override
    public final void markExpired() {
        super.markExpired();

        prepareContent(5);
    }
}
