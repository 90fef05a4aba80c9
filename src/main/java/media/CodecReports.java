/*
 * Builds and holds one decoder report per process. The synchronized get creates it on the first
 * call and returns that same object afterwards, and getInstance only delegates to get. probe does
 * the full work on every call and never touches the cache. It gathers a DecoderInfo for each
 * matching decoder and type that probeDecoder accepts, then reads the default display's sizes and
 * the device output mode, and packs all three into the CodecReport.
 */
package media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.DisplayMetrics;
import android.view.Display;

import app.codec.CodecProber;
import app.codec.CodecReport;
import app.codec.DecoderInfo;
import app.codec.DisplayInfo;
import app.device.DeviceUtils;

import java.util.ArrayList;

import uk.org.galrivio.log.Log2;

/**
 * Drives the decoder report: enumerates the platform's decoders once, probes each one for the
 * video types of {@link CodecProber#SUPPORTED_MIMES}, adds the display's sizes, and keeps the
 * resulting {@link CodecReport} for the life of the process.
 */
public final class CodecReports {
    public static final String TAG = "XFA:CodecReport";

    private static CodecReport cached;

    private CodecReports() {
    }

    /** The cached report, probed on the first call. */
    public static synchronized CodecReport get(Context context) {
        // The null check and the assignment run under the class lock, so concurrent first calls
        // probe once.
        if (cached == null) {
            cached = probe(context.getApplicationContext());
            Log2.setTag(TAG).debug("Decoders:%s", cached.describe());
        }
        return cached;
    }

    public static CodecReport getInstance(Context context) {
        return get(context);
    }

    public static CodecReport probe(Context context) {
        ArrayList decoders = new ArrayList();
        MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                for (Object mime : CodecProber.SUPPORTED_MIMES) {
                    // Types are matched case-insensitively. A decoder that handles two listed
                    // types contributes two entries, and a null from probeDecoder is dropped.
                    if (((String) mime).equalsIgnoreCase(type)) {
                        DecoderInfo decoder = CodecProber.probeDecoder(info, info.getName(), (String) mime);
                        if (decoder != null) {
                            decoders.add(decoder);
                        }
                    }
                }
            }
        }
        // These stay zero, with hwSource "unknown", when there is no display manager or no default
        // display.
        int width = 0;
        int height = 0;
        int physicalWidth = 0;
        int physicalHeight = 0;
        int densityDpi = 0;
        // Where the panel (physical) size came from: the display mode, else the real metrics.
        String hwSource = "unknown";
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
            densityDpi = metrics.densityDpi;
            Display.Mode mode = display.getMode();
            // The mode's physical size is preferred, and the real metrics are used only when the
            // mode reports no positive size. For example, a mode of 3840x2160 with metrics of
            // 1920x1080 records a physical size of 3840x2160 and a pixel size of 1920x1080.
            if (mode != null && mode.getPhysicalWidth() > 0 && mode.getPhysicalHeight() > 0) {
                physicalWidth = mode.getPhysicalWidth();
                physicalHeight = mode.getPhysicalHeight();
                hwSource = "display mode";
            } else {
                physicalWidth = width;
                physicalHeight = height;
                hwSource = "metrics";
            }
        }
        String outputMode = null;
        // A failure here leaves outputMode null, and the report is still built.
        try {
            outputMode = DeviceUtils.getDeviceControl(context).getDisplaySize();
        } catch (Exception e) {
            Log2.setTag(TAG).debug("probe: no output mode: %s", e.getMessage());
        }
        return new CodecReport(decoders, new DisplayInfo(width, height, physicalWidth, physicalHeight, outputMode, densityDpi), hwSource);
    }
}
