package report;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.data.DatabaseHelper;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * One line for the CMS log. Running it queues the line in the database; ReportSender kind 0
 * sends the queue with the next collection.
 * <ul>
 *   <li>level 1: an error; level 2: an audit (information) line, sent only at the audit or debug
 *       log level;</li>
 *   <li>the event form (category, type, ref, message) is a display event such as "App Start",
 *       with type "both", "start" or "end"; it is always sent.</li>
 * </ul>
 */
public class ErrorReport implements Runnable {
    public static final int LEVEL_EVENT = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_AUDIT = 2;

    public final Context context;
    public final int level;
    public final String method;
    public final String message;
    public final String eventType;
    public final String ref;
    public final String date;

    public ErrorReport(Context context, int level, String tag, String message) {
        this(context, level, tag, null, null, message);
    }

    public ErrorReport(Context context, String tag, String message) {
        this(context, LEVEL_ERROR, tag, null, null, message);
    }

    public ErrorReport(Context context, String category, String type, String ref, String message) {
        this(context, LEVEL_EVENT, category, type, ref, message);
    }

    public ErrorReport(Context context, int level, String method, String eventType, String ref, String message) {
        this.context = context;
        this.level = level;
        this.method = method == null ? "" : method;
        this.eventType = eventType;
        this.ref = ref;
        this.message = message == null ? "" : message;
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** "error", "audit" or "event": the category the CMS files the line under. */
    public String getCategory() {
        switch (level) {
            case LEVEL_EVENT: return "event";
            case LEVEL_AUDIT: return "audit";
            default: return "error";
        }
    }

    /**
     * Audit lines are kept only when the CMS asked for the audit or debug log level.
     */
    public boolean isWanted() {
        return level != LEVEL_AUDIT || PlayerSettings.isAuditOrDebugLogLevel();
    }

    /**
     * Writes the line to logcat only. Logging through Log2 would hand it back to ServerLogger and
     * queue it twice.
     */
    public void logLocally() {
        int priority = level == LEVEL_ERROR ? Log.ERROR : Log.INFO;
        Log.println(priority, method.isEmpty() ? "ErrorReport" : method, message);
    }

    @Override
    public void run() {
        if (!isWanted()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("logdate", date);
            values.put("category", getCategory());
            values.put("type", eventType);
            values.put("method", method);
            values.put("ref", ref);
            values.put("message", message);
            DatabaseHelper.getInstance(context).getDatabase().insert("log", null, values);
        } catch (Exception e) {
            Log.e("ErrorReport", "Unable to queue log line: " + e.getMessage());
        }
    }
}
