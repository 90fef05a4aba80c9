/*
 * Drains one queue table per run. It trims stale log rows first, then repeatedly reads up to BATCH
 * unflagged rows into an XML payload while filling a list of their ids. It flags those ids,
 * submits the payload through XmdsClient, and deletes or unflags the same ids depending on the
 * result. The readers and run share only that ids list. Stats rows may be folded into fewer XML
 * elements than rows read, but every read row's id is still collected, so every row read is
 * deleted.
 */
package app.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.data.DatabaseHelper;
import soap.SoapService;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * Sends what is queued in the database to the CMS: kind 0 the log lines (SubmitLog), kind 1 the
 * proof of play records (SubmitStats). Rows are marked while being sent, deleted once the CMS
 * has taken them and unmarked when the call fails, so they go with the next collection.
 */
public final class ReportSender implements Runnable {
    public static final int KIND_LOGS = 0;
    public static final int KIND_STATS = 1;
    /** Rows per call; a longer queue is sent in several calls. */
    public static final int BATCH = 200;

    public final Context context;
    public final int kind;
    public XmdsReporter reporter;

    public ReportSender(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind other than KIND_LOGS is handled as stats.
        String table = kind == KIND_LOGS ? "log" : "stat";
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
            if (kind == KIND_LOGS) {
                // Stale log rows are deleted before reading, so they are never sent and never take
                // a place in a batch.
                dropOldLogs(db);
            }
            // Bounded so that rows queued while sending wait for the next collection.
            for (int round = 0; round < 10; round++) {
                // A fresh list each round, because the readers only append to it.
                ArrayList<Long> ids = new ArrayList<>();
                String payload = kind == KIND_LOGS ? readLogs(db, ids) : readStats(db, ids);
                // Nothing unflagged is left, so no call is made; an empty table ends in the first
                // round.
                if (ids.isEmpty()) {
                    return;
                }
                // Flagging with processing = 1 keeps these rows out of the readers' "processing =
                // 0" query while the call is in flight.
                mark(db, table, ids, 1);
                boolean sent = false;
                try {
                    // An exception from the submit counts as not sent, the same as a false result.
                    sent = kind == KIND_LOGS ? XmdsClient.submitLog(context, payload) : XmdsClient.submitStats(context, payload);
                } catch (Exception e) {
                    Log2.setTag("ReportSender").debug("run: %s not sent, e = %s", table, e.getMessage());
                }
                if (!sent) {
                    // The rows are put back to 0 for the next run, and no further round is tried
                    // against a CMS that just failed.
                    mark(db, table, ids, 0);
                    return;
                }
                for (Long id : ids) {
                    db.delete(table, "_id = ?", new String[]{Long.toString(id)});
                }
                // A short batch means the queue is drained, while a full one may leave more rows.
                // For example, 450 rows go in rounds of 200, 200 and 50, and the third round
                // returns here.
                if (ids.size() < BATCH) {
                    return;
                }
            }
        } catch (Exception e) {
            Log2.setTag("ReportSender").error("run: %s, e = %s", table, e.getMessage());
        }
    }

    /**
     * Issues one update per id; an empty list updates nothing.
     */
    public static void mark(SQLiteDatabase db, String table, ArrayList<Long> ids, int processing) {
        ContentValues values = new ContentValues();
        values.put("processing", processing);
        for (Long id : ids) {
            db.update(table, values, "_id = ?", new String[]{Long.toString(id)});
        }
    }

    /** Log lines older than maxLogAge days are not sent any more. */
    public static void dropOldLogs(SQLiteDatabase db) {
        // The cutoff is maxLogAge days back, with 0 or less counted as one day, giving 86,400,000
        // ms before now.
        long cutoff = System.currentTimeMillis() - Math.max(PlayerSettings.maxLogAge, 1) * 86400000L;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(cutoff));
        // The comparison is on text, so it follows time order only when logdate is stored in this
        // same zero-padded pattern.
        db.delete("log", "logdate < ?", new String[]{date});
    }

    public static String readLogs(SQLiteDatabase db, ArrayList<Long> ids) {
        // An empty read returns "<log></log>" with ids left empty, which run takes as nothing to
        // send.
        StringBuilder xml = new StringBuilder("<log>");
        // Oldest rows first by _id; each id is added to ids in the same order as its trace
        // element.
        try (Cursor c = db.rawQuery("SELECT _id, logdate, category, type, method, ref, message FROM log WHERE processing = ? ORDER BY _id LIMIT ?",
                new String[]{"0", Integer.toString(BATCH)})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                xml.append("<trace date=\"").append(attr(c.getString(1)))
                        .append("\" category=\"").append(attr(c.getString(2)))
                        .append("\" type=\"").append(attr(c.getString(3)))
                        .append("\" method=\"").append(attr(c.getString(4)))
                        .append("\" ref=\"").append(attr(c.getString(5)))
                        .append("\">").append(attr(c.getString(6))).append("</trace>");
            }
        }
        return xml.append("</log>").toString();
    }

    /**
     * Proof of play records, one stat per record; at the "Hourly" or "Daily" aggregation level
     * the records of one layout/widget and schedule within the hour or day go as one stat with
     * the summed duration and count.
     */
    public static String readStats(SQLiteDatabase db, ArrayList<Long> ids) {
        String level = PlayerSettings.getAggregationLevel();
        // bucket is the length of the fromdt prefix that names the period: 13 characters
        // ("yyyy-MM-dd HH") for Hourly, 10 ("yyyy-MM-dd") for Daily, and 0 for no grouping.
        int bucket = "Hourly".equalsIgnoreCase(level) ? 13 : "Daily".equalsIgnoreCase(level) ? 10 : 0;
        // Output keeps first-seen order. Ungrouped rows get a unique "row<id>" key, so they are
        // never merged.
        LinkedHashMap<String, String[]> stats = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("SELECT _id, type, fromdt, todt, scheduleid, layoutid, widgetid, duration, count, engagements "
                + "FROM stat WHERE processing = ? ORDER BY _id LIMIT ?", new String[]{"0", Integer.toString(BATCH)})) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
                String[] row = new String[]{c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5),
                        c.getString(6), Integer.toString(c.getInt(7)), Integer.toString(c.getInt(8)), c.getString(9)};
                // A row goes alone when there is no aggregation, or when its fromdt is null or
                // shorter than the period prefix.
                if (bucket == 0 || row[1] == null || row[1].length() < bucket) {
                    stats.put("row" + c.getLong(0), row);
                    continue;
                }
                String period = row[1].substring(0, bucket);
                // Grouping is by type, scheduleid, layoutid, widgetid and period; the first row's
                // engagements are the ones kept.
                String key = row[0] + "|" + row[3] + "|" + row[4] + "|" + row[5] + "|" + period;
                String[] sum = stats.get(key);
                if (sum == null) {
                    // The first row of a group becomes the running sum, with its span widened to
                    // the whole hour or day.
                    row[1] = bucket == 13 ? period + ":00:00" : period + " 00:00:00";
                    row[2] = bucket == 13 ? period + ":59:59" : period + " 23:59:59";
                    stats.put(key, row);
                } else {
                    // Later rows add their duration and count. For example, three 10-second plays
                    // with count 1 in one hour give duration 30 and count 3.
                    sum[6] = Integer.toString(Integer.parseInt(sum[6]) + Integer.parseInt(row[6]));
                    sum[7] = Integer.toString(Integer.parseInt(sum[7]) + Integer.parseInt(row[7]));
                }
            }
        }
        StringBuilder xml = new StringBuilder("<stats>");
        for (String[] row : stats.values()) {
            xml.append("<stat type=\"").append(attr(row[0]))
                    .append("\" fromdt=\"").append(attr(row[1]))
                    .append("\" todt=\"").append(attr(row[2]))
                    .append("\" scheduleid=\"").append(attr(row[3]))
                    .append("\" layoutid=\"").append(attr(row[4]))
                    .append("\" widgetid=\"").append(attr(row[5]))
                    .append("\" duration=\"").append(attr(row[6]))
                    .append("\" count=\"").append(attr(row[7]))
                    .append("\" engagements=\"").append(attr(row[8])).append("\"/>");
        }
        return xml.append("</stats>").toString();
    }

    /**
     * A null becomes an empty attribute; any other text is escaped for XML.
     */
    public static String attr(String value) {
        return value == null ? "" : SoapService.escape(value);
    }
}
