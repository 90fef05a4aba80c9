/*
 * Video widget whose markExpired resolves the uri option into videoUri, probes the result, and
 * sets the expired flag to true only when resolution succeeds. hasContent then also requires, for
 * kind 0, that FaultManager has no active fault for the uri, and for other kinds that file storage
 * has it cached.
 */
package app.media;

import app.core.FileStorage;

import uk.org.galrivio.log.FaultManager;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UriMedia extends BaseVideoMedia {
    public final int kind;

    public UriMedia(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public void markExpired() {
        // kind 0 decodes the uri option as a URI. Any other value resolves it to a stored file
        // that must exist.
        switch (kind) {
            case 0:
                super.markExpired();
                try {
                    // The uri option is URL-decoded before parsing, so a%20b.mp4 becomes a b.mp4;
                    // an unsupported charset leaves the flag false.
                    videoUri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
                    probeHeavyUri(videoUri);
                    setExpired(true);
                } catch (UnsupportedEncodingException e) {
                    setExpired(false);
                }
                break;
            default:
                super.markExpired();
                File file = FileStorage.getFile(player, options.get("uri"));
                // A missing path, or a path that is a directory, leaves videoUri unset and the
                // expired flag false.
                if ( file.exists() && file.isFile()) {
                    videoUri = Uri.parse("file://" + file.getAbsolutePath());
                    probeHeavyFile(file);
                    setExpired(true);
                } else {
                    setExpired(false);
                }
                break;
        }

    }

    @Override
    public boolean hasContent() {
        return switch (kind) {
            case 0 -> isExpired2() && !FaultManager.isFaultActive(options.get("uri"));
            default -> isExpired2() && FileStorage.from(player).isCached(player, options.get("uri"));
        };
    }
}
