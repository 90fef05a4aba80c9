// Stand-in for a Quavalor board's device service (com.quavalor.shadow.IQuavalorService): the device is not rebuilt; this
// in-process binder keeps what the player sets and answers with the service's result codes.
package app.rdm;

import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registered by the host for the service QuavalorManager binds. It acts as a service in another
 * process: callers get no local interface and wrap it in RdmServiceProxy. Answers RESULT_OK, or
 * RESULT_BAD_ARGUMENT for a package file that is not there.
 */
public class QuavalorStandIn extends RdmServiceStub {
    /** The board's own serial number. */
    public final String serial;
    /** What the player set: auto start, time zone, time, rotation, install. */
    public final Map<String, Object> values = new TreeMap<>();

    public QuavalorStandIn(String serial) {
        this.serial = serial;
    }

    @Override
    public android.os.IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String[] names = {"install", "serial", "auto start", "time zone", "time", "rotation"};
        int index = code - RdmServiceProxy.INSTALL_APK;
        if (index < 0 || index >= names.length) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Object value = data.readValue(getClass().getClassLoader());
        reply.writeNoException();
        if (code == RdmServiceProxy.GET_SN) {
            reply.writeString(serial);
            return true;
        }
        if (code == RdmServiceProxy.INSTALL_APK && !new File((String) value).isFile()) {
            reply.writeInt(RESULT_BAD_ARGUMENT);
            return true;
        }
        values.put(names[index], code == RdmServiceProxy.SET_DEVICE_TIME ? new Date((Long) value) : value);
        reply.writeInt(RESULT_OK);
        return true;
    }

    @Override
    public synchronized String toString() {
        return "Quavalor serial " + serial + ", set " + values;
    }
}
