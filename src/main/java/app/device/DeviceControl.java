/*
 * Declares the operations each device backend must supply: display and panel settings, power,
 * orientation, time, network identity, temperatures, package install, screenshots and teardown.
 */
package app.device;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.device.PowerTimer;

/**
 * Per-device backend. DeviceUtils.getDeviceControl creates one instance per process and every
 * caller shares it.
 */
public interface DeviceControl {
    boolean hasExternalDisplayControl();

    String getInputSource();

    void setBrightness(int brightness);

    boolean hasShellControl();

    boolean hasExternalPowerControl();

    int getDeviceClass();

    void reboot();

    /**
     * MemoryReport stores this result as the report's backlight value.
     */
    int getMaxLevel();

    void setScreenInputSource(String input);

    void setMute(boolean mute);

    void setGammaMode(int gammaMode);

    void setDynamicContrast(int level);

    void setSaturation(int level);

    void setContrast(int level);

    void setColourTemperature(int level);

    void setBacklight(int level);

    void setDeviceOrientation(int orientation, boolean lockActivity);

    void setPowerTimers(List<PowerTimer> timers);

    String getDisplaySize();

    /**
     * MemoryReport stores getTemperature as cpuTemperature and getAmbientTemperature as cpuUsage;
     * an exception from either is reported there, not propagated.
     */
    Double getTemperature();

    String getIpAddress();

    String getMacAddress();

    /**
     * Callers must handle both checked exceptions.
     */
    void installPackage(File packageFile, boolean allowDowngrade) throws RemoteException, IOException;

    boolean supportsConcurrentHeavyDecode();

    void setAutoStart();

    void screenOff();

    void screenOn();

    String getSerialNumber();

    void setTimeZone(String zoneId);

    void setTime(LocalDateTime time);

    Double getAmbientTemperature();

    void destroy();

    boolean takeScreenshot();
}
