package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.File;

import app.core.FileStorage;

/**
 * A data widget known from the required files: its id, how often its data should be renewed
 * (minutes) and the library file ("&lt;widgetId&gt;.json") its data is kept in.
 */
public class WidgetData
{
    public final Context context;
    public final int widgetId;
    public int updateInterval;

    public WidgetData(Context context, int widgetId, int updateInterval) {
        this.context = context;
        this.widgetId = widgetId;
        this.updateInterval = updateInterval;
    }

    public String getFileName() {
        return widgetId + ".json";
    }

    public File getFile() {
        return FileStorage.getFile(context, getFileName());
    }

    /** Data has been fetched for this widget. */
    public boolean hasData() {
        File file = getFile();
        return file.isFile() && file.length() > 0;
    }

    /** The data is missing or older than the update interval. */
    public boolean isStale() {
        if (!hasData()) {
            return true;
        }
        return updateInterval > 0 && getFile().lastModified() + updateInterval * 60000L < System.currentTimeMillis();
    }
}
