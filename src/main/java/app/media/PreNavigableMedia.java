package app.media;

public final class PreNavigableMedia extends WebViewWidget {
    public final boolean preNavigate2;

    public PreNavigableMedia() {
        this.preNavigate2 = false;
    }

    public PreNavigableMedia(boolean preNavigate) {
        this.preNavigate2 = preNavigate;
    }

    @Override
    public boolean hasContent() {
        // Has content only after markExpired has run and the parent rule also reports content.
        return isExpired2() && super.hasContent();
    }

    @Override
    public void markExpired() {
        super.markExpired();

        if (preNavigate2) {
            options.put("isPreNavigate", "1");
        }

        transparent = options.getInt(1, "transparency") == 1;
        prepareContent(5);
    }
}
