package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import report.ErrorReport;
import uk.org.galrivio.log.Log2;

/**
 * One submission to the CMS, run on XmdsReporter's executor: a screenshot, the display's
 * location ({latitude, longitude}), or one status value (such as currentLayoutId or
 * statusDialog).
 */
public final class LocationReport implements Runnable
{
    public static final int KIND_SCREENSHOT = 1;

    public final Context context;
    public final Bitmap bitmap;
    public final int kind;
    public final JSONObject status;

    /** A screenshot; kind is 1. */
    public LocationReport(Context context, Bitmap bitmap, int kind) {
        this.context = context;
        this.bitmap = bitmap;
        this.kind = kind;
        this.status = null;
    }

    /** A location, {latitude, longitude}. */
    public LocationReport(Context context, JSONObject location) {
        this.context = context;
        this.bitmap = null;
        this.kind = 0;
        this.status = location;
    }

    /** One status value. */
    public LocationReport(Context context, String key, String value) {
        this.context = context;
        this.bitmap = null;
        this.kind = 0;
        JSONObject o = new JSONObject();
        try {
            o.put(key, value);
        } catch (Exception ignored) {
        }
        this.status = o;
        if ("currentLayoutId".equals(key)) {
            XmdsClient.currentLayoutId = value;
        }
    }

    /** The screenshot as JPEG, scaled to the width the CMS asked for (screenShotSize) when smaller. */
    public byte[] toJpeg() {
        Bitmap image = bitmap;
        int width = PlayerSettings.screenShotSize;
        if (width > 0 && image.getWidth() > width) {
            int height = Math.max(1, image.getHeight() * width / image.getWidth());
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    @Override
    public void run() {
        try {
            if (bitmap != null) {
                XmdsClient.submitScreenShot(context, toJpeg());
                Log2.setTag("XMDS").debug("LocationReport: screenshot sent");
            } else if (status != null) {
                XmdsClient.notifyStatus(context, status);
            }
        } catch (Exception e) {
            XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_AUDIT, "XFA:LocationReport",
                    (bitmap != null ? "Unable to send screenshot: " : "Unable to send status: ") + e.getMessage()), true);
        }
    }
}
