// Stand-in for the media library's UriUtil.resolveToUri and Assertions.checkStateNotNull.
package util;

import android.net.Uri;

import java.net.URI;

public final class Preconditions {
    private Preconditions() {
    }

    public static Uri resolve(String base, String reference) {
        if (base == null || base.isEmpty()) {
            return Uri.parse(reference == null ? "" : reference);
        }
        if (reference == null || reference.isEmpty()) {
            return Uri.parse(base);
        }
        try {
            // Unlike the media library's own parser, which does not throw, this gives only the
            // reference when java.net.URI rejects either string.
            return Uri.parse(URI.create(base).resolve(reference).toString());
        } catch (IllegalArgumentException e) {
            return Uri.parse(reference);
        }
    }

    public static Object checkNotNull(String message, Object value) {
        if (value == null) {
            throw new IllegalStateException(message);
        }
        return value;
    }
}
