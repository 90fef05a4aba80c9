package app.device;

import android.os.RemoteException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Per-device backend. DeviceUtils.getDeviceControl creates one instance per process and every
 * caller shares it. MemoryReport stores several of these values in fields with different names, so
 * check callers before changing what a method returns.
 */
public interface DeviceControl {
    void setItems(List items);

    Double getVolume();

    void setBrightness(int brightness);

    boolean isOnline();

    void setScheduleTime(LocalDateTime time);

    void setServerUrl(String url);

    void reboot();

    void setDisplayMode(int mode);

    boolean isReady();

    String getMacAddress2();

    void setPowerOn(boolean powerOn);

    void setDisplayState(int state, boolean enabled);

    void setIdleTimeout(int timeout);

    int getMode();

    void setOrientation(int orientation);

    String getDeviceId();

    void setPollInterval(int interval);

    String getFirmwareVersion();

    void restartApp();

    void shutdown();

    Double getCpuTemperature();

    boolean isRegistered();

    void uploadFile(File file, boolean overwrite) throws RemoteException, IOException;

    boolean isEnabled();

    void setTimeout(int timeout);

    void startPlayback();

    void setLayoutId(String layoutId);

    boolean isAvailable();

    String getServerAddress();

    String getHostname();

    void refreshState();

    void setVolume(int volume);

    int getStatus();
}
