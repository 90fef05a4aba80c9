/*
 * Controls a display through a remote device-management service, reached by binding to a fixed
 * component, and implements the GenericDevice operations on top of its proxy. Every operation goes
 * through getService. It returns the held proxy, or requests a new bind and throws, so until the
 * service field holds a proxy each call logs an error and returns its failure value. Queries
 * accept only code 200: device info is kept once fetched, and network status is kept for 180000
 * ms. Screen power and mute first ping the proxy, then make the actual change 500 ms later on a
 * single-thread executor.
 */
package amazon.display.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.google.common.base.Strings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.device.GenericDevice;
import app.quavalor.ServiceConnector;
import app.licence.ActionRunnable;

import rdm.RdmService;
import rdm.RdmServiceProxy;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LocationReport;
import uk.org.galrivio.xmds.XmdsReporter;

public final class AmazonDisplayController extends GenericDevice {
    public final Context context;
    /**
     * Binder-death callback of kind 0. DeathRecipientHandler passes this same instance to
     * unlinkToDeath when the remote dies, so unlinking works only if this is the instance that was
     * linked.
     */
    public final DeathRecipientHandler deathRecipient;
    public DeviceInfo deviceInfo;
    /**
     * One worker thread, so the delayed screen and mute tasks run one after another and never
     * overlap.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public NetworkStatus networkStatus;
    /**
     * Wall-clock time of the last accepted network status. The initial 0, together with a null
     * status, forces the first lookup.
     */
    public long networkStatusTime;
    public final ServiceConnector serviceConnection;
    /**
     * The current proxy, or null when unbound. getService, destroy and DeathRecipientHandler all
     * test it or clear it.
     */
    public RdmService service;

    public AmazonDisplayController(Context context) {
        super(context);
        // Created before bindService runs, because the bind call needs this connection object.
        this.serviceConnection = new ServiceConnector(this, 1);
        this.deathRecipient = new DeathRecipientHandler(this, 0);
        this.context = context;
        this.networkStatusTime = 0L;
        // Binding on Android completes asynchronously, so calls made right after construction can
        // still find service null and fail with "RDM service not ready".
        bindService();
    }

    public final void bindService() {
        try {
            Intent intent = new Intent();
            // The explicit package and class name target one specific service component rather
            // than resolving an action.
            intent.setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService");
            // A failure to bind is only logged.
            this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log2.getLogger("Amazon").warn("bindService failed, e = %s", e.getMessage());
        }
    }

    /**
     * Callers rely on the throw reaching their own catch, which logs it and then yields null,
     * false or nothing.
     */
    public final RdmService getService() throws Exception {
        RdmService rdmService = this.service;
        if (rdmService != null) {
            return rdmService;
        }
        bindService();
        throw new Exception("RDM service not ready");
    }

    @Override // app.device.GenericDevice
    public final void screenOff() {
        Log2.getLogger("Amazon").info("screenOff");
        // The ping runs synchronously, so a missing or unresponsive service fails here and nothing
        // is scheduled. The power change runs in ScreenStateRunnable 500 ms later, and that task
        // logs its own errors, which this method never sees.
        try {
            ((RdmServiceProxy) getService()).ping();
            // Action 1 turns the display off; this method returns before the change is made.
            this.executor.schedule(new ScreenStateRunnable(this, 1), 500L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("screenOff: e = %s", e.getMessage());
        }
    }

    @Override // app.device.GenericDevice
    public final String getSerialNumber() {
        try {
            // Device info is fetched once and kept for the object's life. A non-200 reply is not
            // stored, so the next call asks again.
            if (this.deviceInfo == null) {
                DeviceInfo info = ((RdmServiceProxy) getService()).getDeviceInfo();
                if (info.code != 200) {
                    throw new Exception("Amazon API returned error code: " + info.code);
                }
                this.deviceInfo = info;
            }
            // Returns the dsn field of the cached info; any exception, including a failed fetch,
            // yields null.
            return this.deviceInfo.data.dsn;
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("getSerialNumber: e = %s", e.getMessage());
            return null;
        }
    }

    @Override // app.device.GenericDevice
    public final String getMacAddress() {
        try {
            // The network status is shared with getIpAddress. It is refetched when absent or
            // older than 180000 ms (3 minutes). Returns the Wi-Fi MAC address, or null on any
            // failure.
            if (this.networkStatus == null || System.currentTimeMillis() - this.networkStatusTime > 180000) {
                NetworkStatus status = ((RdmServiceProxy) getService()).getNetworkStatus();
                if (status.code != 200) {
                    throw new Exception("Amazon API returned error code: " + status.code);
                }
                // The status and its time are replaced only after a 200 reply, so a failed refresh
                // returns null rather than the stale status still held.
                this.networkStatus = status;
                this.networkStatusTime = System.currentTimeMillis();
            }
            return this.networkStatus.data.wifi.macAddress;
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("getMacAddress: e = %s", e.getMessage());
            return null;
        }
    }

    @Override // app.device.GenericDevice
    public final String getIpAddress() {
        try {
            // Uses the same cache and 180000 ms window as getMacAddress, so a status fetched by
            // either serves the other. For example, a MAC read at t=0 and an IP read at t=100000
            // make one service call.
            if (this.networkStatus == null || System.currentTimeMillis() - this.networkStatusTime > 180000) {
                NetworkStatus status = ((RdmServiceProxy) getService()).getNetworkStatus();
                if (status.code != 200) {
                    throw new Exception("Amazon API returned error code: " + status.code);
                }
                this.networkStatus = status;
                this.networkStatusTime = System.currentTimeMillis();
            }
            // Reads the ipAddress field of the Wi-Fi section; any failure returns null.
            return this.networkStatus.data.wifi.ipAddress;
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("getIpAddress: e = %s", e.getMessage());
            return null;
        }
    }

    @Override // app.device.GenericDevice
    public final boolean takeScreenshot() {
        Log2.getLogger("Amazon").info("takeScreenshot");
        try {
            ScreenshotResult result = ((RdmServiceProxy) getService()).takeScreenshot();
            // Only code 200 counts as success; anything else is thrown, so the catch logs it and
            // returns false.
            if (result.code == 200) {
                byte[] imageData = result.data.imageData;
                // The whole byte array is decoded into a bitmap, which is submitted in a
                // LocationReport built with the context and 1. True is returned once submit
                // returns.
                XmdsReporter.submit(new LocationReport(this.context, BitmapFactory.decodeByteArray(imageData, 0, imageData.length), 1));
                return true;
            }
            throw new Exception("Amazon API returned error code: " + result.code);
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("takeScreenshot: e = %s", e.getMessage());
            return false;
        }
    }

    @Override // app.device.GenericDevice
    public final void reboot() {
        // Sends the reboot request at once, with no ping and no delay. A failure is only logged,
        // and the caller gets no result.
        try {
            ((RdmServiceProxy) getService()).reboot();
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("reboot: e = %s", e.getMessage());
        }
    }

    @Override // app.device.GenericDevice
    public final void screenOn() {
        Log2.getLogger("Amazon").info("screenOn");
        try {
            ((RdmServiceProxy) getService()).ping();
            // Action 0 turns the display on. As with screenOff, this returns before the change,
            // and the change's errors reach only the task's log.
            this.executor.schedule(new ScreenStateRunnable(this, 0), 500L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("screenOn: e = %s", e.getMessage());
        }
    }

    @Override // app.device.GenericDevice
    public final void setDeviceOrientation(int degrees, boolean flag) {
        // Maps degrees to a rotation name: 90 to portrait, 180 to reverse_landscape, 270 to
        // reverse_portrait, and any other value, such as 0 or 360, to landscape.
        String orientation = degrees != 90 ? degrees != 180 ? degrees != 270 ? "landscape" : "reverse_portrait" : "reverse_landscape" : "portrait";
        Log2.getLogger("Amazon").debug("setDeviceOrientation: %s, %s", degrees, orientation);
        try {
            // The current rotation is read first, so the setter is called only when needed.
            ApiResponse response = ((RdmServiceProxy) getService()).getScreenRotation();
            if (response.code == 200) {
                Object rotation = response.data.get("rotation");
                String current = rotation != null ? rotation.toString() : null;
                // Writes when the current value is missing, empty or different ignoring case. For
                // example, degrees 90 with current "PORTRAIT" writes nothing and logs that it is
                // already set.
                if (Strings.isNullOrEmpty(current) || !orientation.equalsIgnoreCase(current)) {
                    ApiResponse update = ((RdmServiceProxy) getService()).setScreenRotation(orientation);
                    // A non-200 reply to the write is thrown and logged by the catch below.
                    if (update.code != 200) {
                        throw new Exception("Amazon API returned error code settings the screen rotation: " + update.code);
                    }
                    return;
                }
                Log2.getLogger("Amazon").debug("setDeviceOrientation: already correctly set to %s", current);
                return;
            }
            throw new Exception("Amazon API returned error code getting the screen rotation: " + response.code);
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("setDeviceOrientation: e = %s", e.getMessage());
        }
    }

    @Override // app.device.GenericDevice
    public final void setMute(boolean on) {
        Log2.getLogger("Amazon").info("setMute");
        // Same ping-then-delay pattern as screenOn. The ping fails fast on a missing service, and
        // the requested state is handed to an ActionRunnable that runs 500 ms later on the
        // executor.
        try {
            ((RdmServiceProxy) getService()).ping();
            this.executor.schedule(new ActionRunnable(1, this, on), 500L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log2.getLogger("Amazon").error("setMute: e = %s", e.getMessage());
        }
    }

    @Override // app.device.GenericDevice
    public final void destroy() {
        // Unbinds only while a service is held, then drops it so later calls rebind.
        if (this.service != null) {
            this.context.unbindService(this.serviceConnection);
            this.service = null;
        }
    }
}
