package app.dsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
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
public class DsdEngineTest {

    @After
    public void tearDown() {
        DeviceUtils.deviceControl = null;
    }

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
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // the display's own service, answering the interface the engine binds
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.dsdevices.belvitec.IDSDAidlInterface");
                calls.add(code == 7 ? code + ":" + data.readInt() : String.valueOf(code));
                reply.writeNoException();
                if (code == 5) {
                    Bundle info = new Bundle();
                    info.putString("eth_mac", "00:1a:2b:3c:4d:5e");
                    info.putDouble("cpu_temp", 48.5);
                    reply.writeInt(1);
                    info.writeToParcel(reply, 0);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.dsdevices.belvitec", "com.dsdevices.belvitec.DsdService"), service);
        ShadowBuild.setManufacturer("DSDevices");
        ShadowBuild.setModel("DSDA1");
        DeviceUtils.deviceControl = null;
        DeviceControl dsd = DeviceUtils.getDeviceControl(app);
        // the serial (hardware key) arrives once the service is bound, so the player waits for it
        assertTrue(dsd.hasExternalPowerControl());
        assertNull(serialOffMainThread(dsd));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:1a:2b:3c:4d:5e", serialOffMainThread(dsd));
        assertEquals(48.5, dsd.getTemperature(), 0.0);

        dsd.setDeviceOrientation(270, false);
        dsd.screenOff();
        ((DsdEngine) dsd).executor.shutdown();
        ((DsdEngine) dsd).executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("[5, 7:3, 3]", calls.toString());
    }
}
