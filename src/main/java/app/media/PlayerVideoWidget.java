package app.media;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.FileStorage;
import uk.org.galrivio.log.FaultManager;

/**
 * Video played by the media player engine of BaseVideoMedia (variant 0). Kind 1 plays a stored
 * library file, kind 0 a uri and kind 2 an HLS stream uri.
 */
public final class PlayerVideoWidget extends BaseVideoMedia {
    public final int kind;

    public PlayerVideoWidget(int kind) {
        super(0);
        this.kind = kind;
        // Streams are not blacklisted for a socket timeout (ExoVideoEventListener).
        this.errorListener = kind != 1;
    }

    @Override
    public void markExpired() {
        super.markExpired();
        switch (kind) {
            case 1: {
                // A stored file must exist and be a regular file.
                File file = FileStorage.getFile(player, options.get("uri"));
                if (file.exists() && file.isFile()) {
                    videoUri = Uri.parse("file://" + file.getAbsolutePath());
                    probeHeavyFile(file);
                    setExpired(true);
                } else {
                    setExpired(false);
                }
                break;
            }
            default:
                // Streams keep their uri, URL-decoded as UTF-8.
                try {
                    videoUri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
                    probeHeavyUri(videoUri);
                    setExpired(true);
                } catch (UnsupportedEncodingException e) {
                    setExpired(false);
                }
                break;
        }
    }

    @Override
    public boolean hasContent() {
        // Streams count as content while no fault is active for their uri; files once cached.
        switch (kind) {
            case 1:
                return isExpired2() && FileStorage.getInstance(player).hasFile(player, options.get("uri"));
            default:
                return isExpired2() && !FaultManager.isFaultActive(options.get("uri"));
        }
    }
}
