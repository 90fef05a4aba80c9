// Stand-in for an Amazon signage device's management service (com.amazon.ads.ema.api.IDeviceManagement): the device is not
// rebuilt; this in-process binder keeps the rotation the player sets and answers the player's reads from it.
package rdm;

import android.os.Parcel;
import android.os.RemoteException;

/**
 * Registered by the host for the component AmazonDisplayController binds. It acts as a service in
 * another process: callers get no local interface and wrap it in RdmServiceProxy. Every answer
 * carries result code 200.
 */
public class RdmStandIn extends RdmServiceStub {
    /** The device's own serial number and Wi-Fi addresses. */
    public final String serial;
    public final String mac;
    public final String ip;
    /** The screen rotation last set, null until the player sets one. */
    public String rotation;

    public RdmStandIn(String serial, String mac, String ip) {
        this.serial = serial;
        this.mac = mac;
        this.ip = ip;
    }

    @Override
    public android.os.IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < RdmServiceProxy.GET_DEVICE_INFO || code > RdmServiceProxy.SET_SCREEN_ROTATION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        if (code == RdmServiceProxy.SET_SCREEN_ROTATION) {
            rotation = data.readString();
        }
        reply.writeNoException();
        reply.writeInt(200);
        if (code == RdmServiceProxy.GET_DEVICE_INFO) {
            reply.writeString(serial);
        } else if (code == RdmServiceProxy.GET_NETWORK_STATUS) {
            reply.writeString(mac);
            reply.writeString(ip);
        } else if (code == RdmServiceProxy.GET_SCREEN_ROTATION) {
            reply.writeString(rotation);
        }
        return true;
    }

    @Override
    public synchronized String toString() {
        return "Amazon serial " + serial + ", rotation " + rotation;
    }
}
