/*
 * Checks that the status report built for the CMS includes a mediaCapabilities section, with
 * probed decoders, a summary and the screen size. Codecs are registered through
 * ShadowMediaCodecList, and the per-process report caches are cleared around each test so no
 * report is carried over. The configured qualifiers fix the screen the status describes.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.device.MemoryReport;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import uk.org.galrivio.xmds.XmdsClient;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w960dp-h540dp-xhdpi")
public class CodecReportsTest {

    /**
     * Registers a codec that supports 3840x2160 video of the given MIME type. The hardware flag
     * sets hardware-accelerated and software-only to opposite values.
     */
    private static void addCodec(String name, String mime, boolean encoder, boolean hardware) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 3840, 2160)).setIsEncoder(encoder)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    /** Both reports are kept for the process: each test starts and ends with none. */
    @Before
    @After
    public void forgetReports() throws Exception {
        MemoryReport.cachedReport = null;
        // CodecReports keeps its cache in a private static field, so it is cleared through
        // reflection.
        Field cached = CodecReports.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void decodersAndScreenReachTheCmsStatus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        addCodec("c2.vendor.hevc.decoder", "video/hevc", false, true);
        addCodec("c2.android.avc.decoder", "video/avc", false, false);
        addCodec("c2.vendor.hevc.encoder", "video/hevc", true, true);

        JSONObject media = XmdsClient.buildStatus(context).getJSONObject("mediaCapabilities");
        JSONArray decoders = media.getJSONArray("decoders");
        // encoders are not probed
        assertEquals(2, decoders.length());
        assertEquals("c2.vendor.hevc.decoder", decoders.getJSONObject(0).getString("codec"));
        assertEquals("hardware", decoders.getJSONObject(0).getString("hardware"));
        assertEquals("software", decoders.getJSONObject(1).getString("hardware"));
        assertEquals(3840, decoders.getJSONObject(0).getInt("maxWidth"));
        // The summary flags HEVC hardware decoding because the first decoder is a hardware HEVC
        // one.
        assertTrue(media.getJSONObject("summary").getBoolean("hwHevc"));
        JSONObject screen = media.getJSONObject("screen");
        assertEquals(1920, screen.getInt("width"));
        assertEquals(1080, screen.getInt("height"));
        assertEquals(320, screen.getInt("densityDpi"));
    }
}
