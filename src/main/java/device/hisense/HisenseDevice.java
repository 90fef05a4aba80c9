/*
 * Drives a display's settings through a remote system service that it reaches by Android service
 * binding. The constructor starts the bind, and each operation gets the service through
 * bindService(), which starts a new bind and throws while no service is held. Operations either
 * call typed methods on the service proxy or build a Parcel transaction by hand on the proxy's
 * remote binder: write the interface token, send, read any remote exception, then recycle both
 * parcels in a finally block. Several setters skip negative input and write only when the value
 * read back differs. Most failures are logged and swallowed; installPackage is the only method
 * that propagates them.
 */
package device.hisense;

import app.quavalor.ServiceConnector;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;

import app.format.Formats;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.device.EventPostTask;
import app.device.GenericDevice;

import amazon.display.control.DeathRecipientHandler;

import org.joda.time.LocalDateTime;

import hisenseaidl.HisenseService;
import hisenseaidl.HisenseServiceProxy;

import uk.org.galrivio.device.PowerTimer;
import uk.org.galrivio.log.Log2;

public final class HisenseDevice extends GenericDevice
{
    public final Context context;
    /**
     * Passed to both bindService and unbindService. Android requires the same ServiceConnection
     * instance for both calls, so destroy() can only release the bind made here through this
     * field.
     */
    public final ServiceConnector connection = new ServiceConnector(this, 3);
    public final DeathRecipientHandler callback = new DeathRecipientHandler(this, 1);
    /**
     * Null means not connected: bindService() checks it before every operation and destroy()
     * resets it. Nothing in this class assigns a non-null value.
     */
    public HisenseService service;

    public HisenseDevice(Context context) {
        super(context);
        this.context = context;
        // Android completes a bind asynchronously, so service can still be null right after
        // construction, and early operations fail until it is set.
        bindRemoteService();
    }

    /**
     * Uses an explicit component intent with BIND_AUTO_CREATE. Any exception is logged as a
     * warning and not rethrown, so callers learn about a failed bind only when bindService() later
     * finds no service.
     */
    public void bindRemoteService() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService");
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception exception) {
            Log2.setTag("Hisense").warn("bindService failed, e = %s", exception.getMessage());
        }
    }

    /**
     * Returns the held service, or requests a fresh bind and throws when none is held. The call
     * that triggers the rebind always fails. Only a later call, made after service has been set,
     * can succeed.
     */
    public HisenseService bindService() throws Exception {
        if (service == null) {
            bindRemoteService();
            throw new Exception("RDM service not ready");
        }
        return service;
    }

    /**
     * Sends this app's package name and the file's absolute path in one transaction and treats a
     * non-zero int reply as success. deleteOnInstall is never read. A zero reply, a missing
     * service or any binder error is rethrown unchecked through sneakyThrow.
     */
    @Override
    public void installPackage(File file, boolean deleteOnInstall) throws RemoteException {
        try {
            Log2.setTag("Hisense").debug("installApk: Hisense device");
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            String packageName = context.getPackageName();
            String absolutePath = file.getAbsolutePath();
            // Both parcels come from the platform pool and must be recycled exactly once. The
            // finally block below does that even when transact or a read throws.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean installed;
            try {
                // The token must come first and match what the remote side checks, otherwise the
                // remote call rejects the parcel. The string order (package name, then path) has
                // to match the order the service reads them.
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                data.writeString(packageName);
                data.writeString(absolutePath);
                proxy.remote.transact(150, data, reply, 0);
                // Rethrows an exception that the remote side wrote into the reply. It must run
                // before readInt, because the reply's data starts with that exception header.
                reply.readException();
                installed = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
            if (!installed) {
                Log2.setTag("Hisense").debug("installAPK: unable to install from path %s", file.getAbsolutePath());
                throw new Exception("Unable to install");
            }
        } catch (Throwable throwable) {
            // The checked Exception from bindService() or the "Unable to install" failure leaves
            // here as-is, even though the signature declares only RemoteException.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Unlike the numeric setters, this sends the value without reading the current state first. An
     * unbound service only causes an error log.
     */
    @Override
    public void setMute(boolean mute) {
        Log2.setTag("Hisense").verbose("setMute");
        try {
            ((HisenseServiceProxy) bindService()).setMute(mute);
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("setMute: e = %s", exception.getMessage());
        }
    }

    /**
     * Rebuilds all six timer slots from the list, so the device ends up holding exactly the valid
     * rules passed in. For example, rules with indexes 1, 4, 1 and 7 set slots 1 and 4 and clear
     * slots 0, 2, 3 and 5. The second index-1 rule is dropped as a duplicate, and index 7 is
     * dropped as out of range.
     */
    @Override
    public void setPowerTimers(List<PowerTimer> timers) {
        // Counted before the null list is replaced, so a null list logs 0 rules and then clears
        // every slot.
        int expectedTimer = (timers != null ? timers.size() : 0);
        Log2.setTag("Hisense").verbose("setPowerTimers: asserting %d rule(s) across 6 slots", expectedTimer);
        // Slot 0–2 = power ON, slot 3–5 = power OFF.
        final PowerTimer[] slots = new PowerTimer[6];
        if (timers == null) {
            timers = Collections.emptyList();
        }
        for (PowerTimer timer : timers) {
            // Null entries are skipped silently without an error log.
            if (timer == null) continue;
            int index = timer.index;
            if (index < 0 || index > 5) {
                Log2.setTag("Hisense").error("setPowerTimers: ignoring rule with out-of-range index %d", timer.index);
                continue;
            }
            // The first rule for an index wins. Later rules with the same index are logged and
            // discarded.
            if (slots[index] != null) {
                Log2.setTag("Hisense").error("setPowerTimers: ignoring duplicate rule for index %d", timer.index);
                continue;
            }
            slots[index] = timer;
        }

        for (int index = 0; index < 6; index++) {
            // True for slots 3 to 5. It is sent as the first argument and logged as isPowerOff.
            boolean power = index >= 3;
            PowerTimer timer = slots[index];
            try {
                // An empty slot is written as disabled with type, hour and minute zeroed and no
                // weekdays. This removes any rule the device still held there from an earlier
                // call.
                if (timer == null) {
                    ((HisenseServiceProxy) bindService()).setPowerTimer(power, false, index, 0, 0, 0, new int[0]);
                    Log2.setTag("Hisense").debug("setPowerTimers: cleared slot %d", index);
                } else {
                    // Weekdays are forwarded only for type 6 rules that carry a non-null
                    // manualWeeks array. Every other rule sends an empty array.
                    int[] weeks = (timer.type == 6 && timer.manualWeeks != null)
                            ? timer.manualWeeks : new int[0];
                    ((HisenseServiceProxy) bindService()).setPowerTimer(power, true, index, timer.type, timer.hour, timer.minute, weeks);
                    Log2.setTag("Hisense").debug("setPowerTimers: slot %d, type %d, %02d:%02d, isPowerOff %s", index, timer.type, timer.hour, timer.minute, power);
                }
            } catch (Exception exception) {
                // The try sits inside the loop, so one slot failing, including an unbound service,
                // does not stop the remaining slots from being written.
                Log2.setTag("Hisense").error("setPowerTimers: slot %d, e = %s", index, exception.getMessage());
            }
        }
    }

    /**
     * Negative values are ignored without a log. Otherwise the current value is read by
     * transaction, and the typed setter runs only when it differs. For example, asking for 50
     * while the device reports 50 only logs a debug line.
     */
    @Override
    public void setSaturation(int saturation) {
        if (saturation >= 0) {
            Log2.setTag("Hisense").verbose("setSaturation: %s", saturation);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int currentSaturation;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    // This transaction sends only the token, and its int reply is used as the
                    // current value.
                    proxy.remote.transact(181, data, reply, 0);
                    reply.readException();
                    currentSaturation = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentSaturation == saturation) {
                    Log2.setTag("Hisense").debug("setSaturation: already correctly set to %s", saturation);
                } else {
                    ((HisenseServiceProxy) bindService()).setSaturation(saturation);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setSaturation: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Uses the same read-then-write pattern as setSaturation, with its own read transaction, and
     * skips negative values.
     */
    @Override
    public void setGammaMode(int gammaMode) {
        if (gammaMode >= 0) {
            Log2.setTag("Hisense").verbose("setGammaMode: %s", gammaMode);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int currentGammaMode;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    proxy.remote.transact(184, data, reply, 0);
                    reply.readException();
                    currentGammaMode = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentGammaMode == gammaMode) {
                    Log2.setTag("Hisense").debug("setGammaMode: already correctly set to %s", gammaMode);
                } else {
                    ((HisenseServiceProxy) bindService()).setGammaMode(gammaMode);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setGammaMode: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * The date is written before the time in two separate calls. If setDate throws, the time is
     * not written, and the error is only logged.
     */
    @Override
    public void setTime(LocalDateTime timestamp) {
        Log2.setTag("Hisense").verbose("setTime: " + Formats.DATE_TIME.print(timestamp));
        try {
            ((HisenseServiceProxy) bindService()).setDate(timestamp.getYear(), timestamp.getMonthOfYear(), timestamp.getDayOfMonth());
            ((HisenseServiceProxy) bindService()).setTime(timestamp.getHourOfDay(), timestamp.getMinuteOfHour(), timestamp.getSecondOfMinute());
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("setTime: e = %s", exception.getMessage());
        }
    }

    /**
     * Uses the same read-compare-write pattern as setSaturation; negative input is skipped
     * silently.
     */
    @Override
    public void setBrightness(int brightness) {
        if (brightness >= 0) {
            Log2.setTag("Hisense").verbose("setBrightness: %s", brightness);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int currentBrightness;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    proxy.remote.transact(175, data, reply, 0);
                    reply.readException();
                    currentBrightness = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentBrightness == brightness) {
                    Log2.setTag("Hisense").debug("setBrightness: already correctly set to %s", brightness);
                } else {
                    ((HisenseServiceProxy) bindService()).setBrightness(brightness);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setBrightness: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Reads the current value through the proxy's typed getter rather than a raw transaction, then
     * writes only on a mismatch.
     */
    @Override
    public void setBacklight(int backlightValue) {
        if (backlightValue >= 0) {
            Log2.setTag("Hisense").verbose("setBacklight: %s", backlightValue);
            try {
                if (((HisenseServiceProxy) bindService()).getBacklight() == backlightValue) {
                    Log2.setTag("Hisense").debug("setBacklight: already correctly set to %s", backlightValue);
                } else {
                    ((HisenseServiceProxy) bindService()).setBacklight(backlightValue);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setBacklight: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Uses the same read-compare-write pattern as setSaturation; negative input is skipped
     * silently.
     */
    @Override
    public void setContrast(int contrastValue) {
        if (contrastValue >= 0) {
            Log2.setTag("Hisense").verbose("setContrast: %s", contrastValue);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int currentContrast;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    proxy.remote.transact(177, data, reply, 0);
                    reply.readException();
                    currentContrast = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentContrast == contrastValue) {
                    Log2.setTag("Hisense").debug("setContrast: already correctly set to %s", contrastValue);
                } else {
                    ((HisenseServiceProxy) bindService()).setContrast(contrastValue);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setContrast: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Turns the int into an on/off flag. 0 means off, any positive value means on, and negative
     * values do nothing. The device's current int is turned into a flag the same way (non-zero
     * means on) before the two are compared.
     */
    @Override
    public void setDynamicContrast(int dynamicContrast) {
        if (dynamicContrast >= 0) {
            boolean dynamicContrastMode = (dynamicContrast > 0);
            Log2.setTag("Hisense").verbose("setDynamicContrast: %s", dynamicContrastMode);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean currentDynamicContrast;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    proxy.remote.transact(186, data, reply, 0);
                    reply.readException();
                    currentDynamicContrast = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentDynamicContrast == dynamicContrastMode) {
                    Log2.setTag("Hisense").debug("setDynamicContrast: already correctly set to %s", dynamicContrastMode);
                } else {
                    ((HisenseServiceProxy) bindService()).setDynamicContrast(dynamicContrastMode);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setDynamicContrast: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Only the values 90, 180 and 270 map to a non-zero system rotation. Any other input,
     * including 360 or a negative angle, is sent as 0. For example, 270 becomes 3, and nothing is
     * written if the device already reports 3. fromClient is only logged.
     */
    @Override
    public void setDeviceOrientation(int rotation, boolean fromClient) {
        Log2.setTag("Hisense").verbose("setDeviceOrientation: setting device orientation %d°, isStartup: %s", rotation, fromClient);
        int systemRotation = switch (rotation) {
            case 90 -> 1;
            case 180 -> 2;
            case 270 -> 3;
            default -> 0;
        };

        Log2.setTag("Hisense").debug("setDeviceOrientation: %s, %s", rotation, systemRotation);
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            int oldSystemRotation;
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                // Reads the device's current rotation index so the write transaction below can be
                // skipped when nothing changes.
                proxy.remote.transact(46, data, reply, 0);
                reply.readException();
                oldSystemRotation = reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            if (oldSystemRotation == systemRotation) {
                Log2.setTag("Hisense").debug("setDeviceOrientation: already correctly set to %s", oldSystemRotation);
            } else {
                HisenseServiceProxy setProxy = (HisenseServiceProxy) bindService();
                Parcel setData = Parcel.obtain();
                Parcel setReply = Parcel.obtain();
                try {
                    setData.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    // The set transaction sends the mapped index after the token. Its reply
                    // carries nothing beyond the exception header.
                    setData.writeInt(systemRotation);
                    setProxy.remote.transact(45, setData, setReply, 0);
                    setReply.readException();
                } finally {
                    setReply.recycle();
                    setData.recycle();
                }
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("setDeviceOrientation: e = %s", exception.getMessage());
        }
    }

    /**
     * Uses the same read-compare-write pattern as setSaturation; negative input is skipped
     * silently.
     */
    @Override
    public void setColourTemperature(int colourTemperature) {
        if (colourTemperature >= 0) {
            Log2.setTag("Hisense").verbose("setColourTemperature: %s", colourTemperature);
            try {
                HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int currentColourTemperature;
                try {
                    data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                    proxy.remote.transact(39, data, reply, 0);
                    reply.readException();
                    currentColourTemperature = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                if (currentColourTemperature == colourTemperature) {
                    Log2.setTag("Hisense").debug("setColourTemperature: already correctly set to %s", colourTemperature);
                } else {
                    ((HisenseServiceProxy) bindService()).setColourTemperature(colourTemperature);
                }
            } catch (Exception exception) {
                Log2.setTag("Hisense").error("setColourTemperature: e = %s", exception.getMessage());
            }
        }
    }

    /**
     * Sends screen power value 0, while screenOff sends 1. Failures are only logged.
     */
    @Override
    public void screenOn() {
        try {
            ((HisenseServiceProxy) bindService()).setScreenPower(0);
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("screenOn: e = %s", exception.getMessage());
        }
    }

    @Override
    public void screenOff() {
        try {
            ((HisenseServiceProxy) bindService()).setScreenPower(1);
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("screenOff: e = %s", exception.getMessage());
        }
    }

    /**
     * Returns true only when the remote call returns without error and the file exists afterwards.
     * In that case an EventPostTask for the path is queued to run one second later.
     */
    @Override
    public boolean takeScreenshot() {
        Log2.setTag("Hisense").verbose("takeScreenshot: calling shotScreen");
        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory == null) {
                Log2.setTag("Hisense").error("takeScreenshot: unable to get screenshot path");
                return false;
            }

            // The image always goes to the same file at the root of external storage, so each
            // screenshot overwrites the last one.
            String path = externalStorageDirectory.getPath() + File.separator + "screen.jpg";
            File file = new File(path);
            // The old file is deleted first, so the existence check after the transaction shows
            // whether this call wrote it. Otherwise a stale file would be reported as success.
            if (file.exists()) {
                file.delete();
            }
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                data.writeString(path);
                proxy.remote.transact(144, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
            Log2.setTag("Hisense").verbose("takeScreenshot: called shotScreen: %s", path);

            // file couldn't be created
            if (!file.exists()) {
                Log2.setTag("Hisense").error("takeScreenshot: failed to save file, does not exist after shotScreen called.");
                return false;
            } else {
                // A Handler made without a Looper argument uses the calling thread's Looper. The
                // caller must therefore be on a thread that has a prepared Looper, or construction
                // throws and the catch below returns false.
                Handler handler = new Handler();
                handler.postDelayed(new EventPostTask(path, 2), 1000);
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("takeScreenshot: e = %s", exception.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Without a held service, this does nothing.
     */
    @Override
    public void destroy() {
        // Unbinds only while connected, then drops the service so later calls rebind.
        if (service != null) {
            context.unbindService(connection);
            service = null;
        }
    }

    /**
     * The string is read inside the try, so the finally block recycles the parcels only after the
     * value has been taken. Null means the service was unavailable or the transaction failed.
     */
    @Override
    public String getSerialNumber() {
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(143, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getSerialNumber: e = %s", exception.getMessage());
        }
        return null;
    }

    /**
     * Returns the value of getBacklight, or -1 when the service is unavailable or the call throws.
     */
    @Override
    public int getMaxLevel() {
        try {
            return ((HisenseServiceProxy) bindService()).getBacklight();
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getBacklight: e = %s", exception.getMessage());
        }
        return -1;
    }

    /**
     * Same token-only transaction pattern as getSerialNumber, with the string reply returned
     * directly.
     */
    @Override
    public String getMacAddress() {
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(134, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getMacAddress: e = %s", exception.getMessage());
        }
        // Null means the read failed. The same holds for getIpAddress().
        return null;
    }

    /**
     * Same pattern as getMacAddress, using a different transaction.
     */
    @Override
    public String getIpAddress() {
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(133, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getIpAddress: e = %s", exception.getMessage());
        }
        return null;
    }

    /**
     * Fire-and-log: a failure is logged and not reported to the caller.
     */
    @Override
    public void reboot() {
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(160, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("reboot: e = %s", exception.getMessage());
        }
    }

    /**
     * Maps the device's raw source code to a label. Only 0x501, 0x502, 0x503 and 0xA02 have names.
     * Any other code, the initial -1 and a failed call all give "Unknown".
     */
    @Override
    public String getInputSource() {
        Log2.setTag("Hisense").verbose("getCurrentInputSource");
        int inputSource = -1;
        try {
            HisenseServiceProxy proxy = (HisenseServiceProxy) bindService();
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
                proxy.remote.transact(171, data, reply, 0);
                reply.readException();
                inputSource = reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
            Log2.setTag("Hisense").verbose("getCurrentInputSource: %s", inputSource);
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getCurrentInputSource: e = %s", exception.getMessage());
            // Returns early, so the mapping below only ever sees a value that was read
            // successfully.
            return "Unknown";
        }
        return switch (inputSource) {
            case 0x501 -> "HDMI1";
            case 0x502 -> "HDMI2";
            case 0x503 -> "DP";
            case 0xA02 -> "Android";
            default -> "Unknown";
        };
    }

    /**
     * Uses the service's resolution string, with surrounding whitespace removed. A null, blank or
     * failed result falls back to the superclass value.
     */
    @Override
    public String getDisplaySize() {
        try {
            String resolution = ((HisenseServiceProxy) bindService()).getOutputResolution();
            if (resolution != null && !resolution.trim().isEmpty()) {
                return resolution.trim();
            }
        } catch (Exception exception) {
            Log2.setTag("Hisense").error("getOutputResolution: e = %s", exception.getMessage());
        }
        return super.getDisplaySize();
    }

    @Override
    public boolean hasExternalDisplayControl() {
        // Always true, whether or not the service is bound.
        return true;
    }

    /**
     * The serial comes from the bound service, which connects after construction.
     */
    @Override
    public boolean hasExternalPowerControl() {
        // Always true, whether or not the service is bound.
        return true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown
        // unchanged. The declared RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)"; the method never returns.
        throw (T) thrown;
    }

}
