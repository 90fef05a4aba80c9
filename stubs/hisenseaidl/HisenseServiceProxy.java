// Stand-in for the client proxy of a display vendor's system service binder (com.android.server.hisense.IHisenseAidlInterface).
package hisenseaidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callers send most requests as raw transactions on remote. The typed calls below transact
 * too; their codes are not known here, so each is numbered SET above the code that reads its
 * value back (the callers' raw reads, or GET_BACKLIGHT), and the rest follow GET_BACKLIGHT. The
 * calls nothing reaches (mute, screen power) fail with a RemoteException, as a call to a service
 * without that method would.
 */
public final class HisenseServiceProxy implements HisenseService {
    public static final int SET = 1000;
    public static final int GET_BACKLIGHT = 900;
    public static final int GET_OUTPUT_RESOLUTION = 901;
    public static final int SET_POWER_TIMER = 902;
    public static final int SET_DATE = 903;
    public static final int SET_TIME = 904;

    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static RemoteException unknown(String method) {
        return new RemoteException(DESCRIPTOR + "." + method + ": transaction code not known");
    }

    /** Sends the interface token and the ints, and returns the reply past its exception header. */
    private Parcel call(int code, int... values) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            for (int value : values) {
                data.writeInt(value);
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

    public void setMute(boolean mute) throws RemoteException {
        throw unknown("setMute");
    }

    /** Sends power off, enabled, slot, type, hour, minute, the number of days, then the days. */
    public void setPowerTimer(boolean powerOff, boolean enabled, int slot, int type, int hour, int minute, int[] days) throws RemoteException {
        int[] values = new int[7 + days.length];
        values[0] = powerOff ? 1 : 0;
        values[1] = enabled ? 1 : 0;
        values[2] = slot;
        values[3] = type;
        values[4] = hour;
        values[5] = minute;
        values[6] = days.length;
        System.arraycopy(days, 0, values, 7, days.length);
        call(SET_POWER_TIMER, values).recycle();
    }

    public void setSaturation(int saturation) throws RemoteException {
        call(SET + 181, saturation).recycle();
    }

    public void setGammaMode(int gammaMode) throws RemoteException {
        call(SET + 184, gammaMode).recycle();
    }

    public void setDate(int year, int month, int day) throws RemoteException {
        call(SET_DATE, year, month, day).recycle();
    }

    public void setTime(int hour, int minute, int second) throws RemoteException {
        call(SET_TIME, hour, minute, second).recycle();
    }

    public void setBrightness(int brightness) throws RemoteException {
        call(SET + 175, brightness).recycle();
    }

    public int getBacklight() throws RemoteException {
        Parcel reply = call(GET_BACKLIGHT);
        try {
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    public void setBacklight(int backlight) throws RemoteException {
        call(SET + GET_BACKLIGHT, backlight).recycle();
    }

    public void setContrast(int contrast) throws RemoteException {
        call(SET + 177, contrast).recycle();
    }

    public void setDynamicContrast(boolean enabled) throws RemoteException {
        call(SET + 186, enabled ? 1 : 0).recycle();
    }

    public void setColourTemperature(int colourTemperature) throws RemoteException {
        call(SET + 39, colourTemperature).recycle();
    }

    public void setScreenPower(int state) throws RemoteException {
        throw unknown("setScreenPower");
    }

    public String getOutputResolution() throws RemoteException {
        Parcel reply = call(GET_OUTPUT_RESOLUTION);
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }
}
