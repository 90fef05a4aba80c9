// Stand-in for the client proxy of a display vendor's system service binder (com.android.server.hisense.IHisenseAidlInterface).
package hisenseaidl;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * The callers send most requests as raw transactions on remote. The typed calls below have
 * transaction codes that are not known here, so each fails with a RemoteException, as a call to
 * a service without that method would.
 */
public final class HisenseServiceProxy implements HisenseService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static RemoteException unknown(String method) {
        return new RemoteException(DESCRIPTOR + "." + method + ": transaction code not known");
    }

    public void setMute(boolean mute) throws RemoteException {
        throw unknown("setMute");
    }

    public void setPowerTimer(boolean powerOff, boolean enabled, int slot, int type, int hour, int minute, int[] days) throws RemoteException {
        throw unknown("setPowerTimer");
    }

    public void setSaturation(int saturation) throws RemoteException {
        throw unknown("setSaturation");
    }

    public void setGammaMode(int gammaMode) throws RemoteException {
        throw unknown("setGammaMode");
    }

    public void setDate(int year, int month, int day) throws RemoteException {
        throw unknown("setDate");
    }

    public void setTime(int hour, int minute, int second) throws RemoteException {
        throw unknown("setTime");
    }

    public void setBrightness(int brightness) throws RemoteException {
        throw unknown("setBrightness");
    }

    public int getBacklight() throws RemoteException {
        throw unknown("getBacklight");
    }

    public void setBacklight(int backlight) throws RemoteException {
        throw unknown("setBacklight");
    }

    public void setContrast(int contrast) throws RemoteException {
        throw unknown("setContrast");
    }

    public void setDynamicContrast(boolean enabled) throws RemoteException {
        throw unknown("setDynamicContrast");
    }

    public void setColourTemperature(int colourTemperature) throws RemoteException {
        throw unknown("setColourTemperature");
    }

    public void setScreenPower(int state) throws RemoteException {
        throw unknown("setScreenPower");
    }

    public String getOutputResolution() throws RemoteException {
        throw unknown("getOutputResolution");
    }
}
