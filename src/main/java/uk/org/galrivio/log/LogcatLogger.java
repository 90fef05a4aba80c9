package uk.org.galrivio.log;

import android.util.Log;

/**
 * Writes each message to the device log under its tag.
 */
public final class LogcatLogger extends Logger2 {
    @Override
    public final void log(String tag, int priority, String message) {
        Log.println(priority, tag, message);
    }
}
