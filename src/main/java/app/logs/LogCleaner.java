package app.logs;

import android.content.Context;

import app.data.DatabaseHelper;
import uk.org.galrivio.log.Log2;

/**
 * Clears the log lines queued for the CMS (the CMS's "clear logs" command).
 */
public final class LogCleaner {
    public final Context context;

    public LogCleaner(Context context) {
        this.context = context;
    }

    public final void clean() {
        try {
            int removed = DatabaseHelper.getInstance(context).getDatabase().delete("log", null, null);
            Log2.setTag("LogCleaner").info("clean: removed %s queued log lines", removed);
        } catch (Exception e) {
            Log2.setTag("LogCleaner").error("clean: e = %s", e.getMessage());
        }
    }
}
