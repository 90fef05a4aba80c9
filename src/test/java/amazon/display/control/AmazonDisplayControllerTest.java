package amazon.display.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rdm.RdmStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AmazonDisplayControllerTest {

    @Test
    public void serialAndRotationGoThroughTheBoundDeviceManagementService() {
        Application app = RuntimeEnvironment.getApplication();
        // the device management service, registered for the component the controller binds, as the host does
        RdmStandIn service = new RdmStandIn("AMZ-0001", "02:00:00:00:00:07", "127.0.0.1");
        Intent bind = new Intent().setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service);
        AmazonDisplayController amazon = new AmazonDisplayController(app);
        // the serial (hardware key) needs the service, which connects after construction
        assertNull(amazon.getSerialNumber());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AMZ-0001", amazon.getSerialNumber());
        assertEquals("02:00:00:00:00:07", amazon.getMacAddress());
        // degrees become the service's rotation name
        amazon.setDeviceOrientation(270, false);
        assertEquals("reverse_portrait", service.rotation);
        // teardown drops the service: neither a second teardown nor the service's death unbinds again
        amazon.destroy();
        amazon.destroy();
        amazon.deathRecipient.binderDied();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
