/*
 * Builds one proof of play row from fields set after construction and inserts it when run. A null
 * widget id makes a layout record, any other a widget record. Callers must set startTime and
 * endTime before run, and before addLocation, since both read getDuration, which gives 0 until
 * both are set. The engagements go into the row as a JSON array of objects with tag, duration and
 * count.
 */
package app.reports;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import app.data.DatabaseHelper;
import uk.org.galrivio.database.Engagement;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * One proof of play record: a layout or widget run from startTime to endTime, with its
 * engagements (criteria, tags, locations). Running it stores the record in the "stat" table;
 * ReportSender kind 1 sends the table to the CMS.
 */
public class Report implements Runnable {
    public final Context context;
    public final int scheduleId;
    public final int layoutId;
    public final String widgetId;
    public LocalDateTime startTime;
    public LocalDateTime endTime;
    public XmdsReporter reporter;
    public ArrayList<Engagement> engagements = new ArrayList<>();

    public Report(Context context, int scheduleId, int layoutId) {
        this(context, scheduleId, layoutId, null);
    }

    public Report(Context context, int scheduleId, int layoutId, String widgetId) {
        this.context = context;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.widgetId = widgetId;
    }

    /** A copy with its own engagement list, so later changes to the source do not reach it. */
    public Report(Report other) {
        this(other.context, other.scheduleId, other.layoutId, other.widgetId);
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.reporter = other.reporter;
        // Only the list is new; the Engagement objects inside it are shared with the source.
        this.engagements = new ArrayList<>(other.engagements);
    }

    public String getType() {
        return widgetId == null ? "layout" : "widget";
    }

    public void addLocation(String location) {
        // The duration is fixed when the location is added, so a location added before both times
        // are set stays at 0.
        engagements.add(Engagement.createForTag("LOCATION:" + location, getDuration(), 1));
    }

    /** Seconds between start and end; 0 while either is missing. */
    public int getDuration() {
        if (startTime == null || endTime == null) {
            return 0;
        }
        // For example, 10:00:00.000 to 10:01:29.900 is 89900 ms, which truncates to 89 s; an end
        // before the start clamps to 0.
        long millis = endTime.toDateTime().getMillis() - startTime.toDateTime().getMillis();
        return (int) Math.max(0, millis / 1000L);
    }

    public String engagementsJson() {
        JSONArray array = new JSONArray();
        // A failing put ends the loop, so the array keeps only the engagements already added.
        try {
            for (Engagement e : engagements) {
                JSONObject o = new JSONObject();
                o.put("tag", e.mTag);
                o.put("duration", e.mDuration);
                o.put("count", e.mCount);
                array.put(o);
            }
        } catch (Exception ignored) {
        }
        return array.toString();
    }

    @Override
    public void run() {
        if (startTime == null || endTime == null) {
            Log2.setTag("XFA:StatManager").debug("Report: not stored, start or end missing for layout %s", layoutId);
            return;
        }
        try {
            // Locale.US keeps the digits in this fixed pattern independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            ContentValues values = new ContentValues();
            values.put("type", getType());
            values.put("fromdt", format.format(startTime.toDate()));
            values.put("todt", format.format(endTime.toDate()));
            values.put("scheduleid", scheduleId);
            values.put("layoutid", layoutId);
            // For a layout record widgetId is null, so the column is stored as null.
            values.put("widgetid", widgetId);
            values.put("duration", getDuration());
            // Each record stands for one play, so the count is always 1.
            values.put("count", 1);
            values.put("engagements", engagementsJson());
            DatabaseHelper.getInstance(context).getDatabase().insert("stat", null, values);
        } catch (Exception e) {
            Log2.setTag("XFA:StatManager").error("Report: unable to store record, e = %s", e.getMessage());
        }
    }
}
