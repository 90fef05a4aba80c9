// Stand-in for the client proxy of a device management service's binder (com.amazon.ads.ema.api.IDeviceManagement).
package rdm;

import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;

/**
 * The transaction codes and reply layouts of this service are not known here, so each call fails
 * with a RemoteException, as a call to a service without that method would.
 */
public final class RdmServiceProxy implements RdmService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static RemoteException unknown(String method) {
        return new RemoteException(DESCRIPTOR + "." + method + ": transaction code not known");
    }

    public ApiResponse ping() throws RemoteException {
        throw unknown("ping");
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        throw unknown("getDeviceInfo");
    }

    public NetworkStatus getNetworkStatus() throws RemoteException {
        throw unknown("getNetworkStatus");
    }

    public ScreenshotResult takeScreenshot() throws RemoteException {
        throw unknown("takeScreenshot");
    }

    public ApiResponse reboot() throws RemoteException {
        throw unknown("reboot");
    }

    public ApiResponse getScreenRotation() throws RemoteException {
        throw unknown("getScreenRotation");
    }

    public ApiResponse setScreenRotation(String rotation) throws RemoteException {
        throw unknown("setScreenRotation");
    }

    public HdmiStatus getHdmiStatus() throws RemoteException {
        throw unknown("getHdmiStatus");
    }

    public ApiResponse setDisplayPower(boolean on) throws RemoteException {
        throw unknown("setDisplayPower");
    }

    public ApiResponse toggleMute() throws RemoteException {
        throw unknown("toggleMute");
    }
}
