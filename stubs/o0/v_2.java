// Stand-in for the media library's media item: the uri to play.
package o0;

import android.net.Uri;

public final class v_2 {
    public final Uri uri;

    private v_2(Uri uri) {
        this.uri = uri;
    }

    public static v_2 a(Uri uri) {
        return new v_2(uri);
    }
}
