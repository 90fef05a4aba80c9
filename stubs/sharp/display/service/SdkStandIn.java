// Stand-in for a Sharp panel's SDK service (jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService): the device is not rebuilt;
// this in-process binder keeps the clock and time zone the player sets and answers the serial and the zones it offers.
package sharp.display.service;

import android.os.Parcel;
import android.os.RemoteException;

import java.util.TimeZone;

/**
 * Registered by the host for the SDK service SharpDisplayControl binds; callers wrap it in
 * SdkServiceProxy. Answers the serial (12), the panel clock in UTC (5), the zones it offers (9:
 * the zones this Java runtime knows) and the zone to use (10).
 */
public class SdkStandIn extends SdkServiceStub {
    private static final String DESCRIPTOR = "jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService";

    /** The panel's own serial number. */
    public final String serial;
    public String clockUtc;
    public String timeZone;

    public SdkStandIn(String serial) {
        this.serial = serial;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 5 && code != 9 && code != 10 && code != 12) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 5) {
            clockUtc = String.format("%04d-%02d-%02d %02d:%02d:%02d", data.readInt(), data.readInt(), data.readInt(),
                    data.readInt(), data.readInt(), data.readInt());
            reply.writeInt(1);
        } else if (code == 9) {
            reply.writeStringArray(TimeZone.getAvailableIDs());
        } else if (code == 10) {
            timeZone = data.readString();
            reply.writeInt(1);
        } else {
            reply.writeString(serial);
        }
        return true;
    }

    @Override
    public synchronized String toString() {
        return "Sharp SDK serial " + serial + ", clock (UTC) " + clockUtc + ", time zone " + timeZone;
    }
}
