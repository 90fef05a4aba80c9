/*
 * Checks that on a device reporting the panel's manufacturer, DeviceUtils.getDeviceControl returns
 * a control with external power control that reads the serial number and sets the time zone
 * through the panel's SDK service. The test registers that service with Robolectric's package
 * manager and binding shadows, then idles the main looper so the binding completes. After that it
 * reads the serial on its own thread and sets two zones. DeviceUtils.deviceControl is static state
 * shared between tests, so tearDown destroys it and clears it.
 */
package app.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import app.device.DeviceControl;
import app.device.DeviceUtils;
import sharp.display.service.SdkStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharpDisplayControlTest {
    /**
     * The SDK's package name is also the prefix of its service class, so the bind intent and the
     * component are both built from it.
     */
    private static final String SDK = "jp.co.sharp.visualsolutions.idpiwb.sdk";

    /**
     * Clearing the static control makes the next getDeviceControl build a new one instead of
     * reusing this test's bound instance.
     */
    @After
    public void tearDown() {
        if (DeviceUtils.deviceControl != null) {
            DeviceUtils.deviceControl.destroy();
        }
        DeviceUtils.deviceControl = null;
    }

    @Test
    public void serialAndTimeZoneGoThroughThePanelSdkServiceOnceConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the panel's SDK service, installed and registered as the host does
        SdkStandIn sdk = new SdkStandIn("SH-0815");
        Intent bind = new Intent(SDK + ".SDKService").setPackage(SDK);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = SDK;
        resolved.serviceInfo.name = SDK + ".SDKService";
        // Both registrations are needed: the resolve info lets the intent resolve to a service,
        // and the binding shadow hands back the sdk object as the bound service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(SDK, SDK + ".SDKService"), sdk);
        ShadowBuild.setManufacturer("Sharp");
        DeviceControl panel = DeviceUtils.getDeviceControl(app);
        assertTrue(panel.hasExternalPowerControl());
        // Robolectric queues the service connection on the main looper; idling it runs that
        // callback before the serial is read.
        shadowOf(Looper.getMainLooper()).idle();

        final String[] serial = new String[1];
        // A one-element array lets the lambda hand its result back. If the read has not finished
        // when the ten-second join times out, serial[0] stays null and the assert fails instead of
        // hanging.
        Thread reader = new Thread(() -> serial[0] = panel.getSerialNumber());
        reader.start();
        reader.join(10000);
        assertEquals("SH-0815", serial[0]);
        // a zone the panel offers is set on the panel; one it does not offer is dropped
        panel.setTimeZone("Asia/Tokyo");
        // The zone the panel does not offer leaves sdk.timeZone at "Asia/Tokyo".
        panel.setTimeZone("Mars/Olympus");
        assertEquals("Asia/Tokyo", sdk.timeZone);
    }
}
