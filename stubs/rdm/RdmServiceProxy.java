// Stand-in for the client proxy of a device management service's binder (com.amazon.ads.ema.api.IDeviceManagement).
package rdm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;

/**
 * The service's own transaction codes and reply layouts are not known here. The calls the player
 * reaches are numbered below; each reply is the exception header, the result code, then the
 * model's values in order. The other calls fail with a RemoteException, as a call to a service
 * without that method would.
 */
public final class RdmServiceProxy implements RdmService {
    public static final int GET_DEVICE_INFO = IBinder.FIRST_CALL_TRANSACTION;
    public static final int GET_NETWORK_STATUS = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int GET_SCREEN_ROTATION = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int SET_SCREEN_ROTATION = IBinder.FIRST_CALL_TRANSACTION + 3;

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static RemoteException unknown(String method) {
        return new RemoteException(DESCRIPTOR + "." + method + ": transaction code not known");
    }

    /** Sends the interface token and the argument, and returns the reply past its exception header. */
    private Parcel call(int code, String argument) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (argument != null) {
                data.writeString(argument);
            }
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public ApiResponse ping() throws RemoteException {
        throw unknown("ping");
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        Parcel reply = call(GET_DEVICE_INFO, null);
        try {
            DeviceInfo info = new DeviceInfo();
            info.code = reply.readInt();
            info.data = new DeviceInfo.Data();
            info.data.dsn = reply.readString();
            return info;
        } finally {
            reply.recycle();
        }
    }

    public NetworkStatus getNetworkStatus() throws RemoteException {
        Parcel reply = call(GET_NETWORK_STATUS, null);
        try {
            NetworkStatus status = new NetworkStatus();
            status.code = reply.readInt();
            status.data = new NetworkStatus.Data();
            status.data.wifi = new NetworkStatus.Wifi();
            status.data.wifi.macAddress = reply.readString();
            status.data.wifi.ipAddress = reply.readString();
            return status;
        } finally {
            reply.recycle();
        }
    }

    public ScreenshotResult takeScreenshot() throws RemoteException {
        throw unknown("takeScreenshot");
    }

    public ApiResponse reboot() throws RemoteException {
        throw unknown("reboot");
    }

    public ApiResponse getScreenRotation() throws RemoteException {
        Parcel reply = call(GET_SCREEN_ROTATION, null);
        try {
            ApiResponse response = new ApiResponse();
            response.code = reply.readInt();
            response.data.put("rotation", reply.readString());
            return response;
        } finally {
            reply.recycle();
        }
    }

    public ApiResponse setScreenRotation(String rotation) throws RemoteException {
        Parcel reply = call(SET_SCREEN_ROTATION, rotation);
        try {
            ApiResponse response = new ApiResponse();
            response.code = reply.readInt();
            return response;
        } finally {
            reply.recycle();
        }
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
