// Stand-in for a DSD (BelviTec) display's device service (com.dsdevices.belvitec.IDSDAidlInterface): the device is not
// rebuilt; this in-process binder keeps what the player sets and answers the player's reads from it.
package app.belvitec;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered by the host for the service DsdEngine binds; callers wrap it in BelviTecProxy. Answers
 * the device information (5), the display mode (7) and an update to install (9).
 */
public class DsdStandIn extends BelviTecStub {
    private static final String DESCRIPTOR = "com.dsdevices.belvitec.IDSDAidlInterface";

    /** The device's Ethernet MAC address, which the player takes as its serial. */
    public final String ethMac;
    /** The CPU temperature the device reports, when the host gives one. */
    public Double cpuTemp;
    /** The display mode (orientation code) last set, -1 until set. */
    public int displayMode = -1;
    /** Updates the player handed over to install. */
    public final List<String> installs = new ArrayList<>();

    public DsdStandIn(String ethMac) {
        this.ethMac = ethMac;
    }

    @Override
    public android.os.IBinder asBinder() {
        return this;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 5 && code != 7 && code != 9) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 5) {
            Bundle info = new Bundle();
            info.putString("eth_mac", ethMac);
            if (cpuTemp != null) {
                info.putDouble("cpu_temp", cpuTemp);
            }
            reply.writeInt(1);
            info.writeToParcel(reply, 0);
        } else if (code == 7) {
            displayMode = data.readInt();
        } else {
            String path = data.readString();
            boolean present = new File(path).isFile();
            if (present) {
                installs.add(path);
            }
            reply.writeInt(present ? 1 : 0);
        }
        return true;
    }

    @Override
    public synchronized String toString() {
        return "DSD eth_mac " + ethMac + ", display mode " + displayMode + ", installs " + installs;
    }
}
