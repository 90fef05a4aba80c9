/*
 * Reports an ad impression by filling placeholders in a tracking URL and requesting it, with a
 * database-backed retry queue for URLs that could not be sent. run() substitutes the time,
 * duration and location tokens and then calls sendUrl. An IOException stores the finished URL in
 * the adspaceex table. A success goes on to dispatchQueued, which resends up to 50 queued rows.
 * Queued rows are claimed by writing this instance's randomDelay into their processing column, and
 * that marker links the claiming update, the select and the reset. sendUrl blocks on the network,
 * so run belongs on a background thread, since Android rejects network calls on the main thread.
 */
package uk.org.galrivio.adspace;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.format.Formats;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.data.DatabaseHelper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;

public final class ImpressionDispatch implements Runnable {
    /**
     * Needed only to reach the DatabaseHelper singleton when queuing or draining impressions.
     */
    public final Context context;
    public final String url;
    // Start time is used to calculate impression duration
    public final LocalDateTime startTime;
    // Impression time is the time the impression was recorded.
    public final LocalDateTime impressionTime;
    // Location is optional.
    public final Location location;
    /**
     * Source of [LAT_START] and [LNG_START]; when null, those tokens are left in the URL as they
     * are.
     */
    public final Location startLocation;
    /**
     * Picked once per instance and used as this dispatcher's claim marker in the processing
     * column. A nonzero value matters, because 0 and null mean unclaimed.
     */
    public final int randomDelay = new Random().nextInt(600) + 20; // Between 20 and 619
    /**
     * When true, [DURATION] and [ACTUAL_IMP] are left in the URL as they are.
     */
    public final boolean skipDuration;

    // Constructor that skips duration substitution.
    public ImpressionDispatch(Context context, String url, LocalDateTime startTime) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        // With no separate impression time, the time tokens use the start time.
        this.impressionTime = startTime;
        this.location = null;
        this.startLocation = null;
        this.skipDuration = true;
    }

    // Constructor without location data.
    public ImpressionDispatch(Context context, String url, LocalDateTime startTime, LocalDateTime impressionTime) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.impressionTime = impressionTime;
        this.location = null;
        this.startLocation = null;
        this.skipDuration = false;
    }

    // Constructor with location data.
    public ImpressionDispatch(Context context, String url, LocalDateTime startTime, LocalDateTime impressionTime, Location location, Location startLocation) {
        this.context = context;
        this.url = url;
        this.startTime = startTime;
        this.impressionTime = impressionTime;
        this.location = location;
        this.startLocation = startLocation;
        this.skipDuration = false;
    }

    @Override
    public final void run() {
        try {
            String transformedUrl = url;
            // Substitute [UNIX_TIMESTAMP] if needed
            if (transformedUrl.contains("[UNIX_TIMESTAMP]")) {
                // Milliseconds since the epoch, computed from the impression time rather than the
                // send time, so a queued URL keeps its original time.
                transformedUrl = transformedUrl.replace("[UNIX_TIMESTAMP]", impressionTime.toDate().getTime() + "");
            }
            // Substitute [EPOCH] if needed
            if (transformedUrl.contains("[EPOCH]")) {
                // Whole seconds by integer division, so for example 90500 ms gives 90.
                transformedUrl = transformedUrl.replace("[EPOCH]", (impressionTime.toDate().getTime() / 1000) + "");
            }
            // Substitute [TIMESTAMP] if needed
            if (transformedUrl.contains("[TIMESTAMP]")) {
                String encodedTimeStamp = impressionTime.toString(Formats.TIMESTAMP);
                try {
                    // URL-encoded because the formatted timestamp may contain characters, such as
                    // spaces or colons, that are not valid in a query string.
                    encodedTimeStamp = URLEncoder.encode(encodedTimeStamp, "UTF-8");
                } catch (UnsupportedEncodingException ignored) { }

                transformedUrl = transformedUrl.replace("[TIMESTAMP]", encodedTimeStamp);
            }

            // Only substitute DURATION if we are on another impression.
            if (!skipDuration) {
                // Substitute [DURATION], if needed
                if (null != startTime && transformedUrl.contains("[DURATION]")) {
                    // Whole seconds between start and impression; for example, 10:00:00 to
                    // 10:01:30 gives 90.
                    transformedUrl = transformedUrl.replace("[DURATION]", Seconds.secondsBetween(startTime, impressionTime).getSeconds() + "");
                }

                // Substitute [ACTUAL_IMP]
                transformedUrl = transformedUrl.replace("[ACTUAL_IMP]", "0");
            }

            // Substitute [LAT] and [LNG], if required
            if (null != location) {
                transformedUrl = transformedUrl.replace("[LAT]", location.getLatitude() + "").replace("[LNG]", location.getLongitude() + "");
            }

            // Substitute [LAT_START] and [LNG_START], if required
            if (null != startLocation) {
                transformedUrl = transformedUrl.replace("[LAT_START]", startLocation.getLatitude() + "").replace("[LNG_START]", startLocation.getLongitude() + "");
            }

            try {
                Log2.setTag("ImpressionDispatch").verbose("run: %s", transformedUrl);
                sendUrl(transformedUrl);
            } catch (IOException e) {
                Log2.setTag("ImpressionDispatch").debug("run: %s. e = %s", url, e.getMessage());
                // Queue this impression
                try {
                    // Build the content values
                    ContentValues values = new ContentValues();
                    // The substituted URL is stored, not the template, so a later retry sends the
                    // same timestamps and duration.
                    values.put("url", transformedUrl);
                    // Add to the DB (open table with writable permissions)
                    DatabaseHelper.getInstance(context).getWritableDatabase().insert("adspaceex", null, values);
                } catch (Exception ex) {
                    Log2.setTag("ImpressionDispatch").error("Error queuing impression URL: %s", transformedUrl);
                }
                // Returning here skips draining the queue while the network is failing.
                return;
            }

            // Sent, so also dispatch any queued impressions.
            try {
                // Runs only after a successful send, so the queue is retried when connectivity is
                // known to work.
                dispatchQueued();
            } catch (Exception e) {
                Log2.setTag("ImpressionDispatch").error("run: %s. batch send failed.", randomDelay);
            }
        } catch (Exception e) {
            Log2.setTag("ImpressionDispatch").error("run: unknown error. e = %s", e.getMessage());
        }
    }

    /**
     * Claims up to 50 unclaimed rows by setting processing to randomDelay, then reads back only
     * the rows carrying that marker, in _id order. Each row is sent and deleted one at a time, so
     * a throw part-way leaves the rows sent so far deleted. Any exception from the cursor, send or
     * delete stops the loop and resets the remaining marked rows to 0, so a later call can claim
     * them again.
     */
    public final void dispatchQueued() {
        // Get the impression after setting processing to randomDelay (processed impressions - for cleanup).
        ContentValues values = new ContentValues();
        values.put("processing", randomDelay);

        // Prepare query.
        String sql = "_id IN (SELECT _id FROM adspaceex WHERE ifnull(processing, 0) = 0  ORDER BY _id LIMIT ?)";
        ArrayList<String> sqlArgs = new ArrayList<>();
        sqlArgs.add("50");

        SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();

        // Run the update.
        int affectedEntries = database.update("adspaceex", values, sql, sqlArgs.toArray(new String[0]));
        // Zero means nothing is queued or every row is already claimed, so no query is run.
        if (affectedEntries <= 0) {
            Log2.setTag("ImpressionDispatch").verbose("run %s. No impressions to dispatch", randomDelay);
            return;
        }

        // Process the impressions by sending again.
        Exception caught = null;
        // Try-with-resources closes the cursor even when a send throws.
        try (Cursor cursor = database.rawQuery("SELECT url, _id FROM adspaceex WHERE processing = ? ORDER BY _id ASC", new String[]{ randomDelay + "" })) {
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body is skipped.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Send the URL
                sendUrl(cursor.getString(cursor.getColumnIndex("url")));

                // Delete the record.
                database.delete("adspaceex", "_id = ?", new String[]{ id + "" });
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            caught = ex;
        }

        if (caught != null) {
            try {
                // Reset processed to 0.
                ContentValues resetValues = new ContentValues();
                resetValues.put("processing", 0);
                // Only rows still carrying this marker remain, because the ones already sent were
                // deleted.
                database.update("adspaceex", resetValues, "processing = ?", new String[]{ randomDelay + "" });
            } catch (Exception e) {
                Log2.setTag("ImpressionDispatch").error("Exception setting processing flag to 0 on errored impressions: %s", e.getMessage());
            }
        }
    }

    /**
     * Uses the shared XmdsClient configuration with a 10-second connect timeout. It throws
     * IOException on network failure. A response that is not successful is only logged and does
     * not throw, so callers treat it as sent.
     */
    public static void sendUrl(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = XmdsClient.client.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS) // 10 second timeout
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            Log2.setTag("ImpressionDispatch").error("Failed to report impression. Error code: " + response.code());
        }

        if (response.body() != null) {
            // Closing the body releases the connection back to the client.
            response.body().close();
        }
    }
}
