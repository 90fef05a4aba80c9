/*
 * Web-view widget that reports content only when isExpired2 and the parent check both hold;
 * markExpired can force the isPreNavigate option, reads transparency (default 1), then calls
 * prepareContent(5).
 */
package app.media;

public final class PreNavigableMedia extends WebViewWidget {
    public final boolean alwaysPreNavigate;

    public PreNavigableMedia() {
        this.alwaysPreNavigate = false;
    }

    public PreNavigableMedia(boolean preNavigate) {
        this.alwaysPreNavigate = preNavigate;
    }

    @Override
    public boolean hasContent() {
        return isExpired2() && super.hasContent();
    }

    @Override
    public void markExpired() {
        super.markExpired();

        if (alwaysPreNavigate) {
            options.put("isPreNavigate", "1");
        }

        transparent = options.getInt(1, "transparency") == 1;
        prepareContent(5);
    }
}
