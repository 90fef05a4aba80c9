// Stand-in for a Hisense display's system service (com.android.server.hisense.IHisenseAidlInterface): the device is not rebuilt;
// this in-process binder keeps what the player sets and answers the player's reads from it.
package hisenseaidl;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registered by the host for the component HisenseDevice binds. It acts as a service in another
 * process: callers get no local interface and wrap it in HisenseServiceProxy.
 */
public class HisenseStandIn extends HisenseServiceStub {
    /** The codes that read an int: colour temperature, rotation, input source, brightness, contrast, saturation, gamma, dynamic contrast, backlight. */
    private static final List<Integer> READS = Arrays.asList(39, 46, 171, 175, 177, 181, 184, 186, HisenseServiceProxy.GET_BACKLIGHT);

    /** The device's own serial (143), MAC address (134) and IP address (133). */
    public final String serial;
    public final String mac;
    public final String ip;
    /** The values set, by the code that reads them back. */
    public final Map<Integer, Integer> values = new TreeMap<>();
    /** Power timer slots 0-5 as last written. */
    public final String[] timers = new String[6];
    public String date;
    public String time;
    /** Packages the player asked to install (150). */
    public final List<String> installs = new ArrayList<>();

    public HisenseStandIn(String serial, String mac, String ip) {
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
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        if (READS.contains(code)) {
            reply.writeNoException();
            reply.writeInt(values.getOrDefault(code, 0));
            return true;
        }
        if (READS.contains(code - HisenseServiceProxy.SET)) {
            values.put(code - HisenseServiceProxy.SET, data.readInt());
            reply.writeNoException();
            return true;
        }
        switch (code) {
            case 45:
                values.put(46, data.readInt());
                break;
            case 133:
            case 134:
            case 143:
                reply.writeNoException();
                reply.writeString(code == 143 ? serial : code == 134 ? mac : ip);
                return true;
            case 150: {
                String packageName = data.readString();
                File file = new File(data.readString());
                if (file.isFile()) {
                    installs.add(packageName + " from " + file);
                }
                reply.writeNoException();
                reply.writeInt(file.isFile() ? 1 : 0);
                return true;
            }
            case HisenseServiceProxy.GET_OUTPUT_RESOLUTION: {
                DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                reply.writeNoException();
                reply.writeString(metrics.widthPixels + "x" + metrics.heightPixels);
                return true;
            }
            case HisenseServiceProxy.SET_POWER_TIMER: {
                boolean powerOff = data.readInt() != 0;
                boolean enabled = data.readInt() != 0;
                int slot = data.readInt();
                int type = data.readInt();
                int hour = data.readInt();
                int minute = data.readInt();
                int[] days = new int[data.readInt()];
                for (int i = 0; i < days.length; i++) {
                    days[i] = data.readInt();
                }
                timers[slot] = !enabled ? null : String.format("%s type %d %02d:%02d days %s", powerOff ? "off" : "on", type, hour, minute, Arrays.toString(days));
                break;
            }
            case HisenseServiceProxy.SET_DATE:
                date = String.format("%04d-%02d-%02d", data.readInt(), data.readInt(), data.readInt());
                break;
            case HisenseServiceProxy.SET_TIME:
                time = String.format("%02d:%02d:%02d", data.readInt(), data.readInt(), data.readInt());
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }

    @Override
    public synchronized String toString() {
        return "Hisense serial " + serial + ", values " + values + ", power timers " + Arrays.toString(timers)
                + ", clock " + date + " " + time + ", installs " + installs;
    }
}
