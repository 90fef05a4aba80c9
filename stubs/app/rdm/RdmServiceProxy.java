// Stand-in for the client proxy of a board vendor's device service binder (com.quavalor.shadow.IQuavalorService).
package app.rdm;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service's own transaction codes are not known here. The calls the player reaches are
 * numbered below; each sends its one argument and reads a result code (a string for getSn). The
 * other calls fail with a RemoteException, as a call to a service without that method would;
 * callers turn it into their remote-failure result (1004).
 */
public final class RdmServiceProxy implements RdmService {
    public static final int INSTALL_APK = IBinder.FIRST_CALL_TRANSACTION;
    public static final int GET_SN = IBinder.FIRST_CALL_TRANSACTION + 1;
    public static final int SET_APP_AUTO_START = IBinder.FIRST_CALL_TRANSACTION + 2;
    public static final int SET_DEVICE_TIME_ZONE = IBinder.FIRST_CALL_TRANSACTION + 3;
    public static final int SET_DEVICE_TIME = IBinder.FIRST_CALL_TRANSACTION + 4;
    public static final int SET_SCREEN_ROTATION = IBinder.FIRST_CALL_TRANSACTION + 5;

    public IBinder remote;

    public RdmServiceProxy() {
    }

    public RdmServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static RemoteException unknown(String method) {
        return new RemoteException(DESCRIPTOR + "." + method + ": transaction code not known");
    }

    /** Sends the interface token and the argument (a String, Long or Integer, or none); returns the reply's int, or its string when asked. */
    private Object call(int code, Object argument, boolean string) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeValue(argument);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return string ? reply.readString() : (Object) reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public int installApk(String path) throws RemoteException {
        return (Integer) call(INSTALL_APK, path, false);
    }

    public String getSn() throws RemoteException {
        return (String) call(GET_SN, null, true);
    }

    public void reboot() throws RemoteException {
        throw unknown("reboot");
    }

    public int setAppAutoStart(String packageName) throws RemoteException {
        return (Integer) call(SET_APP_AUTO_START, packageName, false);
    }

    public int setDeviceTimeZone(String timeZone) throws RemoteException {
        return (Integer) call(SET_DEVICE_TIME_ZONE, timeZone, false);
    }

    public int setDeviceTime(long timeMillis) throws RemoteException {
        return (Integer) call(SET_DEVICE_TIME, timeMillis, false);
    }

    public int shotScreen(String path) throws RemoteException {
        throw unknown("shotScreen");
    }

    public int setScreenRotation(int degrees) throws RemoteException {
        return (Integer) call(SET_SCREEN_ROTATION, degrees, false);
    }
}
