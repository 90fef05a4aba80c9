/*
 * Checks DeviceUtils's static helpers on Robolectric. getDeviceControl picks one DeviceControl
 * from the faked Build maker, brand and model, and caches it. logNetworkState times an outage in
 * the static downtimeStart. cycleWifi switches wifi on only when there is no active network.
 * deviceControl and downtimeStart are static and shared by every test in the process, so setUp
 * clears both and tearDown destroys and clears the cached control; each test therefore starts with
 * no control and no outage.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import amazon.display.control.AmazonDisplayController;
import app.amino.AminoDeviceControl;
import app.device.sony.SonyMacProvider;
import app.dsd.DsdEngine;
import device.hisense.HisenseDevice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DeviceUtils.deviceControl = null;
        DeviceUtils.downtimeStart = null;
    }

    @After
    public void tearDown() {
        if (DeviceUtils.deviceControl != null) {
            DeviceUtils.deviceControl.destroy();
        }
        DeviceUtils.deviceControl = null;
    }

    /**
     * getDeviceControl keeps its first answer, so the old control is destroyed and cleared first;
     * only then do the new Build fields decide which class is built.
     */
    private DeviceControl controlFor(String manufacturer, String brand, String model) {
        tearDown();
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        return DeviceUtils.getDeviceControl(app);
    }

    @Test
    public void deviceControlIsChosenByMakerAndGenericGivesAHardwareKey() {
        DeviceControl generic = controlFor("unknown", "generic", "x86");
        assertEquals(GenericDevice.class, generic.getClass());
        // A second call with the same fields returns the cached instance rather than building
        // another.
        assertSame(generic, DeviceUtils.getDeviceControl(app));
        // the serial is the hardware key: a generic device must give one
        assertFalse(Strings.isNullOrEmpty(generic.getSerialNumber()));
        assertFalse(generic.hasExternalPowerControl());

        assertTrue(controlFor("Hisense", "Hisense", "DM65") instanceof HisenseDevice);
        assertTrue(controlFor("Sony", "Sony", "FW-55") instanceof SonyMacProvider);
        assertTrue(controlFor("Amino", "Amino", "H200") instanceof AminoDeviceControl);
        assertTrue(controlFor("DSDevices", "DSD", "DSDA1") instanceof DsdEngine);
        assertTrue(controlFor("Amazon", "Amazon", "AFKLNK") instanceof AmazonDisplayController);
        assertTrue(controlFor("Quavalor", "Quavalor", "DN83") instanceof app.calvora.QuavalorManager);
        // a Hisense model outside the signage range is generic
        assertEquals(GenericDevice.class, controlFor("Hisense", "Hisense", "A6").getClass());
    }

    /**
     * Sets what the ConnectivityManager shadow reports as the active network: a connected ethernet
     * network, or none at all when connected is false.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    @Test
    public void outageIsTimedFromTheFirstFailureUntilTheNetworkIsBack() throws Exception {
        setNetwork(false);
        // The first check that finds no network starts the outage timer.
        DeviceUtils.logNetworkState(app);
        DateTime start = DeviceUtils.downtimeStart;
        assertNotNull(start);
        // The sleep lets the clock move on, so a restarted timer would carry a different start;
        // assertSame shows the second failed check keeps the first start.
        Thread.sleep(5);
        DeviceUtils.logNetworkState(app);
        assertSame(start, DeviceUtils.downtimeStart);
        assertNotNull(DeviceUtils.getDowntimePeriod());

        setNetwork(true);
        // Once a connected network is seen the outage is over: the start is cleared and no
        // downtime period is reported.
        DeviceUtils.logNetworkState(app);
        assertNull(DeviceUtils.downtimeStart);
        assertNull(DeviceUtils.getDowntimePeriod());
        // a later outage is timed from its own start
        Thread.sleep(5);
        setNetwork(false);
        DeviceUtils.logNetworkState(app);
        // isAfter can only hold because of the sleep above; without it both starts could fall in
        // the same millisecond.
        assertTrue(DeviceUtils.downtimeStart.isAfter(start));
    }

    @Test
    public void wifiIsCycledOnlyWhenNeeded() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With wifi off and an ethernet network up, the cycle leaves wifi off; with no network at
        // all it switches wifi on.
        wifi.setWifiEnabled(false);
        setNetwork(true);
        DeviceUtils.cycleWifi(app, true);
        assertFalse(wifi.isWifiEnabled());
        setNetwork(false);
        DeviceUtils.cycleWifi(app, true);
        assertTrue(wifi.isWifiEnabled());
    }
}
