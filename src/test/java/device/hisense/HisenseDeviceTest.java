package device.hisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import app.device.DeviceControl;
import app.device.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HisenseDeviceTest {

    @After
    public void tearDown() {
        DeviceUtils.deviceControl = null;
    }

    @Test
    public void serialAndRotationGoThroughTheBoundDisplayService() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        final int[] rotation = {0};
        // the display's system service: serial, rotation read and write, brightness read
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.android.server.hisense.IHisenseAidlInterface");
                if (code == 45) {
                    rotation[0] = data.readInt();
                }
                calls.add(code == 45 ? "45:" + rotation[0] : String.valueOf(code));
                reply.writeNoException();
                if (code == 143) {
                    reply.writeString("HS-0042");
                } else if (code == 46) {
                    reply.writeInt(rotation[0]);
                } else if (code == 175) {
                    reply.writeInt(50);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"), service);
        ShadowBuild.setBrand("Hisense");
        ShadowBuild.setModel("DM75");
        DeviceControl hisense = DeviceUtils.getDeviceControl(app);
        // the serial (hardware key) needs the service, which connects after construction
        assertTrue(hisense.hasExternalPowerControl());
        assertNull(hisense.getSerialNumber());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HS-0042", hisense.getSerialNumber());

        // degrees become the service's rotation index, written only when it differs
        hisense.setDeviceOrientation(270, false);
        hisense.setDeviceOrientation(270, false);
        // a brightness already set is not written again
        hisense.setBrightness(50);
        assertEquals("[143, 46, 45:3, 46, 175]", calls.toString());
        // after destroy the service is gone until it connects again
        hisense.destroy();
        assertNull(hisense.getSerialNumber());
    }
}
