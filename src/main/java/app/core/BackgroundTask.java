/*
 * Runnable that does work picked by taskId. Task 0 sets the processing column back to 0 on every
 * row of the stat and adspaceex tables where it is non-zero; any other id returns without doing
 * anything.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import app.data.DatabaseHelper;
import uk.org.galrivio.log.Log2;

/**
 * Runs one job chosen by taskId; 0 is the only one.
 */
public final class BackgroundTask implements Runnable {
    public final int taskId;

    public final Context context;

    public BackgroundTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        switch (this.taskId) {
            case 0: {
                // Each table is updated in its own try block, so a failure on stat is logged and
                // the adspaceex reset still runs.
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("processing", 0);
                    DatabaseHelper.getInstance(context).getWritableDatabase().update("stat", contentValues, "processing != 0", null);
                } catch (Exception e) {
                    Log.w("XFA:StatsDispatch", "resetOrphanProcessing: " + e.getMessage());
                }
                try {
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("processing", 0);
                    int updated = DatabaseHelper.getInstance(context).getWritableDatabase().update("adspaceex", contentValues2, "processing != 0", null);
                    // Logs only when at least one row changed; update returns the number of rows
                    // affected.
                    if (updated > 0) {
                        Log2.setTag("ImpressionDispatch").debug("resetOrphanProcessing: recovered %s impressions", updated);
                    }
                } catch (Exception e2) {
                    Log2.setTag("ImpressionDispatch").error("resetOrphanProcessing: e = %s", e2.getMessage());
                }
                return;
            }
        }
    }
}
