/*
 * Fetches one widget's data with XmdsClient.getData and writes it to a ".part" file beside the
 * widget's file. It then renames that file over the target and posts WidgetDataAvailableEvent
 * carrying the data. Any failure along the way is sent as an audit-level ErrorReport rather than
 * thrown.
 */
package app.tasks;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import de.greenrobot.event.EventBus;

import app.events.WidgetDataAvailableEvent;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.WidgetData;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * Fetches the data of one data widget from the CMS, keeps it in the library and tells the
 * running layouts that new data is there.
 */
public final class WidgetDataTask implements Runnable {
    public final Context context;
    public final WidgetData widgetData;

    public WidgetDataTask(Context context, WidgetData widgetData) {
        this.context = context;
        this.widgetData = widgetData;
    }

    @Override
    public final void run() {
        try {
            String data = XmdsClient.getData(context, widgetData.widgetId);
            File target = widgetData.getFile();
            // Writing to a side file and renaming it leaves the older complete copy in place until
            // the new one is whole.
            File part = new File(target.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            // A failed rename is turned into an exception, so it reaches the report below and no
            // event is posted.
            if (!part.renameTo(target)) {
                throw new Exception("unable to store " + target.getName());
            }
            Log2.setTag("XFA:WidgetData").debug("run: data for widget %s updated", widgetData.widgetId);
            // The event is posted only once the file is in place.
            EventBus.getDefault().post(new WidgetDataAvailableEvent(data));
        } catch (Exception e) {
            XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_AUDIT, "XFA:WidgetData",
                    "Unable to get data for widget " + widgetData.widgetId + ": " + e.getMessage()), true);
        }
    }
}
