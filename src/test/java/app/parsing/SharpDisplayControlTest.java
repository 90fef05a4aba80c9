package app.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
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
public class SharpDisplayControlTest {
    private static final String SDK = "jp.co.sharp.visualsolutions.idpiwb.sdk";

    @After
    public void tearDown() {
        if (DeviceUtils.deviceControl != null) {
            DeviceUtils.deviceControl.destroy();
        }
        DeviceUtils.deviceControl = null;
    }

    @Test
    public void serialComesFromThePanelSdkServiceOnceConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> calls = Collections.synchronizedList(new ArrayList<>());
        // the panel's SDK service, installed and answering the serial request
        Binder sdk = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(SDK + ".ISDKService");
                calls.add(code);
                reply.writeNoException();
                if (code == 12) {
                    reply.writeString("SH-0815");
                }
                return true;
            }
        };
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = SDK;
        resolved.serviceInfo.name = SDK + ".SDKService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(SDK + ".SDKService").setPackage(SDK), resolved);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(SDK, SDK + ".SDKService"), sdk);
        ShadowBuild.setManufacturer("Sharp");
        DeviceControl panel = DeviceUtils.getDeviceControl(app);
        assertTrue(panel.hasExternalPowerControl());
        shadowOf(Looper.getMainLooper()).idle();

        final String[] serial = new String[1];
        Thread reader = new Thread(() -> serial[0] = panel.getSerialNumber());
        reader.start();
        reader.join(10000);
        assertEquals("SH-0815", serial[0]);
        // cached: the panel is asked once
        assertEquals("SH-0815", panel.getSerialNumber());
        assertEquals("[12]", calls.toString());
    }
}
