/*
 * Bundles the probed decoders with a display description and a hardware-source string, and renders
 * them in two ways: toJson for a structured report and describe for readable text. Both renderings
 * use the same four summary flags. supportsHevc, supportsAv1 and supportsConcurrent4k compute
 * these by scanning the decoder list on every call, with nothing cached. Every reader casts each
 * list element to DecoderInfo, so the list must hold only DecoderInfo objects.
 */
package app.codec;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CodecReport {
    public final ArrayList decoders;
    /**
     * Must be non-null: toJson and describe read its fields without a check.
     */
    public final DisplayInfo screen;
    /**
     * Always written into the JSON, but printed by describe only inside the screen part.
     */
    public final String hwSource;
    /**
     * supportsConcurrent4k walks exactly four entries, so this array must keep at least four.
     */
    public static final String[] PREFERRED_MIMES = new String[]{"video/hevc", "video/av01", "video/x-vnd.on2.vp9", "video/avc"};

    public CodecReport(ArrayList decoders, DisplayInfo screen, String hwSource) {
        this.decoders = decoders;
        this.screen = screen;
        this.hwSource = hwSource;
    }

    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            DisplayInfo display = this.screen;
            // The screen object is written only when both logical dimensions are positive.
            // Physical size is added only when it is positive and differs from the logical size.
            // For example, 1920x1080 logical on 3840x2160 physical adds both physical fields,
            // while equal sizes add none.
            if (display.width > 0 && display.height > 0) {
                JSONObject screen = new JSONObject();
                screen.put("width", display.width);
                screen.put("height", display.height);
                if (display.physicalWidth > 0 && display.physicalHeight > 0 && (display.physicalWidth != display.width || display.physicalHeight != display.height)) {
                    screen.put("physicalWidth", display.physicalWidth);
                    screen.put("physicalHeight", display.physicalHeight);
                }

                if (!Strings.isNullOrEmpty(display.outputMode)) {
                    screen.put("outputMode", display.outputMode);
                }

                if (display.densityDpi > 0) {
                    screen.put("densityDpi", display.densityDpi);
                }

                json.put("screen", screen);
            }

            JSONObject summary = new JSONObject();
            // hevc4k needs a hardware HEVC decoder with 4K and hwHevc only a hardware HEVC
            // decoder, so hevc4k true implies hwHevc true.
            summary.put("hevc4k", this.supportsHevc(true));
            summary.put("av1", this.supportsAv1());
            summary.put("hwHevc", this.supportsHevc(false));
            summary.put("concurrentHeavyDecode", this.supportsConcurrent4k());
            json.put("summary", summary);
            json.put("hwSource", this.hwSource);
            JSONArray list = new JSONArray();
            Iterator iterator = this.decoders.iterator();

            while (iterator.hasNext()) {
                DecoderInfo info = (DecoderInfo) iterator.next();
                JSONObject obj = new JSONObject();
                obj.put("mime", info.mimeType);
                obj.put("codec", info.name);
                String text;
                switch (info.hardwareMode) {
                    case CodecProber.CODEC_HARDWARE:
                        text = "HARDWARE";
                        break;
                    case CodecProber.CODEC_SOFTWARE:
                        text = "SOFTWARE";
                        break;
                    case CodecProber.CODEC_UNKNOWN:
                        text = "UNKNOWN";
                        break;
                    default:
                        // A mode outside the three codes throws NullPointerException here, which
                        // the catch passes on through rethrow; describe prints "null" for the same
                        // case instead.
                        throw null;
                }

                obj.put("hardware", text.toLowerCase());
                obj.put("maxWidth", info.maxWidth);
                obj.put("maxHeight", info.maxHeight);
                double fps = info.maxFrameRate;
                // org.json rejects NaN and infinite doubles with a JSONException, so such a rate
                // is written as 0.0.
                if (!Double.isFinite(fps)) {
                    fps = 0.0;
                }

                obj.put("maxFps", fps);
                obj.put("maxInstances", info.maxInstances);
                obj.put("supports1080p", info.supports1080p);
                obj.put("supports4k", info.supports4k);
                text = info.profileLevels;
                if (!Strings.isNullOrEmpty(text)) {
                    obj.put("profileLevels", text);
                }

                list.put(obj);
            }

            json.put("decoders", list);
            return json;
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached; it only satisfies the
            // compiler, and checked exceptions such as JSONException leave toJson undeclared.
            throw rethrow(thrown);
        }
    }

    /**
     * Any AV1 decoder counts, hardware or software, and 4K is not required.
     */
    public final boolean supportsAv1() {
        Iterator iterator = this.decoders.iterator();

        while (iterator.hasNext()) {
            DecoderInfo info = (DecoderInfo) iterator.next();
            if ("video/av01".equals(info.mimeType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true at the first HEVC decoder classed as hardware, also requiring supports4k when
     * check4K is set. The do-while keeps advancing while the current decoder fails any test, and
     * returns false once the list runs out.
     */
    public final boolean supportsHevc(boolean check4K) {
        Iterator iterator = this.decoders.iterator();

        DecoderInfo info;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            info = (DecoderInfo) iterator.next();
        }
        while (!"video/hevc".equals(info.mimeType) || info.hardwareMode != CodecProber.CODEC_HARDWARE || check4K && !info.supports4k);

        return true;
    }

    /**
     * For each MIME type, only the first hardware 4K decoder is checked. It must allow at least
     * two instances and 60 fps, or the answer is false at once. The result is true only if at
     * least one such decoder exists and each one found passes. For example, HEVC with 2 instances
     * at 60 fps plus AVC with 1 instance gives false, while HEVC alone with 3 instances at 120 fps
     * gives true.
     */
    public final boolean supportsConcurrent4k() {
        String[] mimes = PREFERRED_MIMES;
        boolean supportsConcurrence = false;

        for (int index = 0; index < 4; ++index) {
            String mime = mimes[index];
            Iterator iterator = this.decoders.iterator();
            DecoderInfo info;

            // first hardware 4K decoder for this MIME type, if any
            while (true) {
                if (iterator.hasNext()) {
                    info = (DecoderInfo) iterator.next();
                    if (!mime.equals(info.mimeType) || info.hardwareMode != CodecProber.CODEC_HARDWARE || !info.supports4k) {
                        continue;
                    }
                } else {
                    info = null;
                }
                break;
            }

            if (info != null) {
                // A later decoder of the same MIME type is never consulted, even if it would pass.
                if (info.maxInstances < 2 || info.maxFrameRate < 60.0) {
                    return false;
                }
                supportsConcurrence = true;
            }
        }

        return supportsConcurrence;
    }

    /**
     * Produces an optional screen part opening with " (", the four Yes/No flags on a new line,
     * then one indented line per decoder. The frame rate is truncated by the int cast, e.g. 59.94
     * prints as 59.
     */
    public final String describe() {
        StringBuilder builder = new StringBuilder();
        DisplayInfo display = this.screen;
        if (display.width > 0 && display.height > 0) {
            builder.append(" (screen ").append(display.width).append("x").append(display.height);
            if (display.physicalWidth > 0 && display.physicalHeight > 0 && (display.physicalWidth != display.width || display.physicalHeight != display.height)) {
                builder.append(", physical ").append(display.physicalWidth).append("x").append(display.physicalHeight);
            }
            if (!Strings.isNullOrEmpty(display.outputMode)) {
                builder.append(", output ").append(display.outputMode);
            }
            if (display.densityDpi > 0) {
                builder.append(", ").append(display.densityDpi).append("dpi");
            }
            // The hardware source appears only when the screen part does, unlike toJson, which
            // always includes it.
            builder.append(", hw source: ").append(this.hwSource).append(")");
        }
        builder.append("\nHEVC 4K: ");
        builder.append(this.supportsHevc(true) ? "Yes" : "No");
        builder.append(", AV1: ");
        builder.append(this.supportsAv1() ? "Yes" : "No");
        builder.append(", HW HEVC: ");
        builder.append(this.supportsHevc(false) ? "Yes" : "No");
        builder.append(", Concurrent 4K: ");
        builder.append(this.supportsConcurrent4k() ? "Yes" : "No");
        Iterator iterator = this.decoders.iterator();
        while (iterator.hasNext()) {
            DecoderInfo decoder = (DecoderInfo) iterator.next();
            builder.append("\n  ");
            builder.append(decoder.mimeType);
            builder.append(" [");
            String hwType;
            switch (decoder.hardwareMode) {
                case CodecProber.CODEC_HARDWARE:
                    hwType = "HARDWARE";
                    break;
                case CodecProber.CODEC_SOFTWARE:
                    hwType = "SOFTWARE";
                    break;
                case CodecProber.CODEC_UNKNOWN:
                    hwType = "UNKNOWN";
                    break;
                default:
                    hwType = "null";
                    break;
            }
            builder.append(hwType);
            builder.append("] ");
            builder.append(decoder.maxWidth).append("x").append(decoder.maxHeight);
            builder.append(" @").append((int) decoder.maxFrameRate).append("fps");
            builder.append(" x").append(decoder.maxInstances);
            builder.append(" (1080p:").append(decoder.supports1080p ? "Y" : "N");
            builder.append(" 4K:").append(decoder.supports4k ? "Y" : "N").append(")");
            if (decoder.profileLevels != null && !decoder.profileLevels.isEmpty()) {
                builder.append(" ").append(decoder.profileLevels);
            }
        }
        return builder.toString();
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type is never produced; it lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
