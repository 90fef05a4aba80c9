package app.io;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Gives back the read permission a widget took on a content uri.
 */
public final class UriReleaser {
    private UriReleaser() {
    }

    public static void release(Context context, Uri uri) {
        // Only content uris carry a persisted permission; file and http uris hold nothing.
        if (context == null || uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }
        context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
