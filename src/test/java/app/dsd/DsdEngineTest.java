/*
 * Checks DsdEngine, the control DeviceUtils picks for a DSDevices DSDA1, against a DsdStandIn
 * registered as the service that the intent below binds. The serial is read on another thread and
 * only appears after the main looper has run the bind callback. After that, temperature reads and
 * display commands pass through that service. Commands run on the engine's executor, so the test
 * drains it before checking the result.
 */
package app.dsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import app.belvitec.DsdStandIn;
import app.device.DeviceControl;
import app.device.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DsdEngineTest {

    @After
    public void tearDown() {
        DeviceUtils.deviceControl = null;
    }

    /**
     * Reads the serial on a fresh thread and waits at most ten seconds; null means there is no
     * serial yet or the thread did not finish in time.
     */
    private static String serialOffMainThread(DeviceControl device) throws InterruptedException {
        final String[] serial = new String[1];
        Thread reader = new Thread(() -> serial[0] = device.getSerialNumber());
        reader.start();
        reader.join(10000);
        return serial[0];
    }

    @Test
    public void serialAndCommandsGoThroughTheBoundDisplayService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the display's own service, registered for the intent the engine binds, as the host does
        DsdStandIn service = new DsdStandIn("00:1a:2b:3c:4d:5e");
        service.cpuTemp = 48.5;
        Intent bind = new Intent("com.dsdevices.belvitec.BIND_DSD_SERVICE").setPackage("com.dsdevices.belvitec");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.dsdevices.belvitec", "DsdService"), service);
        ShadowBuild.setManufacturer("DSDevices");
        ShadowBuild.setModel("DSDA1");
        // Cleared so that getDeviceControl chooses again from the DSDevices fields just set.
        DeviceUtils.deviceControl = null;
        DeviceControl dsd = DeviceUtils.getDeviceControl(app);
        // the serial (hardware key) arrives once the service is bound, so the player waits for it
        assertTrue(dsd.hasExternalPowerControl());
        // The main looper has not run yet, so the bind callback has not arrived and there is no
        // serial.
        assertNull(serialOffMainThread(dsd));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:1a:2b:3c:4d:5e", serialOffMainThread(dsd));
        assertEquals(48.5, dsd.getTemperature(), 0.0);

        dsd.setDeviceOrientation(270, false);
        ((DsdEngine) dsd).executor.shutdown();
        ((DsdEngine) dsd).executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, service.displayMode);
    }
}
