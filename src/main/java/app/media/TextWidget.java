package app.media;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.xmds.PlayerSettings;

/**
 * A web view widget whose page comes from the CMS: kind 0 embedded HTML, 1 flash, 2 text, 3
 * webpage. A text widget that carries its own "text" option (the licence notice) is rendered
 * locally, and a webpage in native mode (modeid 1) opens its url directly.
 */
public final class TextWidget extends WebViewWidget {
    public final int kind;

    public TextWidget(int kind) {
        this.kind = kind;
    }

    @Override
    public void markExpired() {
        super.markExpired();
        if (kind == 2 && options.get("text") != null) {
            renderLocalText();
        } else if (kind == 3 && options.getOr("modeid", "").equals("1")) {
            openNative();
        } else {
            prepareContent(5);
        }
    }

    /**
     * Writes the text into a page in the library and points the widget at it on the local web
     * server, scaled by the scaleFactor option.
     */
    public final void renderLocalText() {
        String filename = this.region.layout.layoutId + "_" + this.region.regionId + "_" + this.mediaId + ".html";
        String scale = options.getOr("scaleFactor", "1");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>html,body{margin:0;padding:0;overflow:hidden;background:transparent;}</style></head>"
                + "<body><div style=\"transform:scale(" + scale + ");transform-origin:0 0;\">"
                + options.get("text") + "</div></body></html>";
        saveTempFile(filename, html);
        options.put("uri", PlayerSettings.getLocalServerAddress() + filename);
        setExpired(true);
    }

    /**
     * A webpage in native mode loads the CMS url itself, without the CMS page around it.
     */
    public final void openNative() {
        try {
            // The CMS url is kept under sourceUri, so a second run decodes it only once.
            String url = options.getOr("sourceUri", options.get("uri"));
            if (url == null) {
                setExpired(false);
                return;
            }
            options.put("sourceUri", url);
            options.put("uri", URLDecoder.decode(url, "UTF-8"));
            transparent = options.getBoolean("transparency");
            setExpired(true);
        } catch (UnsupportedEncodingException e) {
            setExpired(false);
        }
    }
}
