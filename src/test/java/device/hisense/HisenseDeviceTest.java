package device.hisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import app.device.DeviceControl;
import app.device.DeviceUtils;
import hisenseaidl.HisenseStandIn;
import uk.org.galrivio.device.PowerTimer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HisenseDeviceTest {

    @After
    public void tearDown() {
        // The chosen device control is held in a static, so clearing it stops later tests from
        // getting this Hisense one.
        DeviceUtils.deviceControl = null;
    }

    @Test
    public void serialSettingsAndTimersGoThroughTheBoundDisplayService() {
        Application app = RuntimeEnvironment.getApplication();
        // the display's system service, as the host registers it
        HisenseStandIn service = new HisenseStandIn("HS-0042", "02:00:00:00:00:42", "127.0.0.1");
        Intent bind = new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service);
        // Brand and model are set before getDeviceControl, which then returns a control that
        // reports external power control.
        ShadowBuild.setBrand("Hisense");
        ShadowBuild.setModel("DM75");
        DeviceControl hisense = DeviceUtils.getDeviceControl(app);
        // the serial (hardware key) needs the service, which connects after construction
        assertTrue(hisense.hasExternalPowerControl());
        assertNull(hisense.getSerialNumber());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HS-0042", hisense.getSerialNumber());

        // degrees become the service's rotation index; picture settings are read back
        hisense.setDeviceOrientation(270, false);
        hisense.setSaturation(40);
        hisense.setBacklight(70);
        assertEquals(70, hisense.getMaxLevel());
        // Rotation 270 degrees is stored as index 3, which is 270 / 90.
        assertEquals(Integer.valueOf(3), service.values.get(46));
        assertEquals(Integer.valueOf(40), service.values.get(181));
        // every slot is written: the rule's, and the others cleared
        PowerTimer off = new PowerTimer();
        off.index = 4;
        off.type = 6;
        off.hour = 22;
        off.minute = 5;
        off.manualWeeks = new int[]{1, 5};
        service.timers[0] = "left over";
        hisense.setPowerTimers(Collections.singletonList(off));
        assertEquals("off type 6 22:05 days [1, 5]", service.timers[4]);
        assertNull(service.timers[0]);
        // after destroy the service is gone until it connects again
        hisense.destroy();
        assertNull(hisense.getSerialNumber());
    }
}
