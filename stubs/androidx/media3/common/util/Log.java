// Stand-in for the media library's log helper: warnings and debug lines go to android.util.Log.
package androidx.media3.common.util;

public final class Log {
    private Log() {
    }

    /** Logs a warning. */
    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    /** Logs a debug line. */
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
