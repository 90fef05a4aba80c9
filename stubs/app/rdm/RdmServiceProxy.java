// Stand-in for the client proxy of a board vendor's device service binder (com.quavalor.shadow.IQuavalorService).
package app.rdm;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * The transaction codes of this service are not known here, so each call fails with a
 * RemoteException, as a call to a service without that method would; callers turn it into their
 * remote-failure result (1004).
 */
public final class RdmServiceProxy implements RdmService {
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

    public int installApk(String path) throws RemoteException {
        throw unknown("installApk");
    }

    public String getSn() throws RemoteException {
        throw unknown("getSn");
    }

    public void reboot() throws RemoteException {
        throw unknown("reboot");
    }

    public int setAppAutoStart(String packageName) throws RemoteException {
        throw unknown("setAppAutoStart");
    }

    public int setDeviceTimeZone(String timeZone) throws RemoteException {
        throw unknown("setDeviceTimeZone");
    }

    public int setDeviceTime(long timeMillis) throws RemoteException {
        throw unknown("setDeviceTime");
    }

    public int shotScreen(String path) throws RemoteException {
        throw unknown("shotScreen");
    }

    public int setScreenRotation(int degrees) throws RemoteException {
        throw unknown("setScreenRotation");
    }
}
