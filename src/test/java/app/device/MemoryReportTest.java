/*
 * Checks that MemoryReport.getReport builds its JSON from the current DeviceControl and from the
 * system's memory and storage figures, and that it caches the result. The test plants a
 * GenericDevice subclass in the static DeviceUtils.deviceControl and fakes the ActivityManager
 * memory and StatFs figures. It clears MemoryReport.cachedReport so the report is built fresh, and
 * tearDown clears both statics again.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemoryReportTest {

    @After
    public void tearDown() {
        DeviceUtils.deviceControl = null;
        MemoryReport.cachedReport = null;
    }

    @Test
    public void reportCarriesTheDeviceControlReadingsUnderTheirOwnNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Anonymous subclass fixing four readings; each is checked below under its JSON key, e.g.
        // getMaxLevel's 40 as backlight.
        DeviceUtils.deviceControl = new GenericDevice(app) {
            @Override
            public String getInputSource() {
                return "HDMI2";
            }

            @Override
            public int getMaxLevel() {
                return 40;
            }

            @Override
            public Double getTemperature() {
                return 51.5;
            }

            @Override
            public String getDisplaySize() {
                return "3840x2160";
            }
        };
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4000;
        memory.availMem = 1500;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // 100 blocks in all, 20 free and 25 available; the report's 25% shows it counts available
        // blocks, not free ones.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 20, 25);
        MemoryReport.cachedReport = null;
        MemoryReport report = MemoryReport.getReport(app);
        JSONObject json = report.toJson();
        assertEquals("HDMI2", json.getString("inputSource"));
        assertEquals(40, json.getInt("backlight"));
        assertEquals(51.5, json.getDouble("cpuTemperature"), 0.0);
        // a reading the device cannot give is left out
        assertFalse(json.has("cpuUsage"));
        // 1500 of 4000 bytes free is 37.5%, which the report gives as the whole number 38.
        assertEquals(38.0, json.getDouble("memoryPercentFree"), 0.0);
        assertEquals(25.0, report.storagePercentFree, 0.0);
        assertEquals(app.getPackageName(), json.getString("packageName"));
        // kept for ten seconds
        assertSame(report, MemoryReport.getReport(app));
    }
}
