/*
 * Tests CodecReport with decoders built by a helper that fixes a 3840x2160 maximum size, so only
 * the type, hardware mode, frame rate, instance count and 4K flag vary. The cases cover the
 * concurrent 4K rule and how toJson writes the screen, summary and per-decoder fields.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CodecReportTest {

    private static DecoderInfo decoder(String mime, int mode, double fps, int instances, boolean uhd) {
        return new DecoderInfo(mime, "c2." + mime, mode, 3840, 2160, fps, instances, true, uhd, null);
    }

    private static CodecReport report(DecoderInfo... decoders) {
        return new CodecReport(new ArrayList<>(Arrays.asList(decoders)), new DisplayInfo(1920, 1080, 3840, 2160, "2160p60", 320), "test");
    }

    @Test
    public void concurrentHeavyDecodeNeedsEveryHardware4kTypeToQualify() {
        DecoderInfo hevc = decoder("video/hevc", CodecProber.CODEC_HARDWARE, 60.0, 2, true);
        assertTrue(report(hevc).supportsConcurrent4k());
        // The added VP9 decoder differs from HEVC only in allowing one instance, and that alone
        // makes the whole report fail.
        assertFalse(report(hevc, decoder("video/x-vnd.on2.vp9", CodecProber.CODEC_HARDWARE, 60.0, 1, true)).supportsConcurrent4k());
        // software and non-4K decoders are not judged, and no qualifying type at all is a no
        assertTrue(report(hevc, decoder("video/avc", CodecProber.CODEC_SOFTWARE, 30.0, 1, true)).supportsConcurrent4k());
        assertFalse(report(decoder("video/hevc", CodecProber.CODEC_HARDWARE, 30.0, 4, false)).supportsConcurrent4k());
    }

    @Test
    public void jsonWritesScreenAndSummaryByTheRules() throws Exception {
        // Mode 0 stands for an unset hardware mode and the frame rate is NaN; the asserts below
        // show them written as "unknown" and 0.0.
        CodecReport report = report(decoder("video/hevc", 0, Double.NaN, 1, true));
        JSONObject json = report.toJson();
        JSONObject screen = json.getJSONObject("screen");
        assertEquals(3840, screen.getInt("physicalWidth"));
        assertEquals("2160p60", screen.getString("outputMode"));
        // an unset hardware mode is unknown, so neither HEVC answer holds
        assertFalse(json.getJSONObject("summary").getBoolean("hwHevc"));
        JSONObject first = json.getJSONArray("decoders").getJSONObject(0);
        assertEquals("unknown", first.getString("hardware"));
        assertEquals(0.0, first.getDouble("maxFps"), 0.0);
        // An all-zero display with no output mode leaves the screen object out of the JSON
        // entirely.
        assertFalse(new CodecReport(new ArrayList<>(), new DisplayInfo(0, 0, 0, 0, null, 0), "x").toJson().has("screen"));
    }
}
