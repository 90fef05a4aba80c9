// Stand-in for the media library's assertion and log helpers.
package r0;

import android.util.Log;

public final class a_2 {
    private a_2() {
    }

    /** Throws IllegalStateException when the expression is false. */
    public static void k(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /** Logs a warning. */
    public static void z(String tag, String message) {
        Log.w(tag, message);
    }
}
