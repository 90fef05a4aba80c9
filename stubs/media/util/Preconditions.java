// Stand-in for the media library's Log helper (warnings and debug lines).
package media.util;

import android.util.Log;

public final class Preconditions {
    private Preconditions() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
