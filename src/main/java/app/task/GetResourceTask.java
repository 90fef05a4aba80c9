package app.task;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.core.FileStorage;
import app.xmds.XmdsException;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Fetches the HTML of one widget from the CMS into the library under fileName
 * ("&lt;layoutId&gt;_&lt;regionId&gt;_&lt;mediaId&gt;.html"). Runs on the caller's thread
 * (XmdsReporter.execute), so the file is there when it returns.
 */
public final class GetResourceTask {
    public final Context context;
    public final int layoutId;
    public final int regionId;
    public final String mediaId;
    public final String fileName;

    public GetResourceTask(Context context, int layoutId, int regionId, String mediaId, String fileName) {
        this.context = context;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
        this.fileName = fileName;
    }

    public final void run() throws XmdsException {
        String html = XmdsClient.getResource(context, layoutId, regionId, mediaId);
        File target = FileStorage.getFile(context, fileName);
        File part = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new XmdsException("Unable to store " + fileName + ": " + e.getMessage(), e);
        }
        // The old copy stays readable until the new one is complete.
        if (!part.renameTo(target)) {
            part.delete();
            throw new XmdsException("Unable to store " + fileName);
        }
    }
}
