package app.parsing;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.quavalor.ServiceConnector;
import app.device.GenericDevice;
import amazon.display.control.DeathRecipientHandler;
import sharp.display.service.SdkService;
import sharp.display.service.SdkServiceProxy;
import uk.org.galrivio.log.Log2;
import app.format.Formats;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public final class SharpDisplayControl extends GenericDevice
{
    /**
     * Constructs the panel control for the given context.
     * <p>
     * When the Sharp SDK service is installed, binds to it.
     */
    public SharpDisplayControl(Context context) {
        // The service is bound only when it resolves. Otherwise sdkService stays null and every
        // SDK call fails with "not ready".
        super(context);
        this.context = context;
        this.sdkPresent = isSdkServicePresent(context);
        if (sdkPresent) {
            connectToService(context);
        } else {
            Log2.setTag("Sharp").warn("create: %s not installed, using generic behaviour", SDK_APK_PACKAGE);
        }
    }

    // ---------------------------------------------------------------------------------------------
    //region Constants

    // The package name for  Sharp SHSDK APK
    private static final String SDK_APK_PACKAGE = "jp.co.sharp.visualsolutions.idpiwb.sdk";
    //endregion

    // ---------------------------------------------------------------------------------------------
    //region Setup

    /**
     * tells if the SDK service package is present
     */
    public final boolean sdkPresent;
    //endregion

    // ---------------------------------------------------------------------------------------------
    //region Wiring

    /** The control channel shared by the panel commands. */
    public final SharpPanelClient controlChannel = new SharpPanelClient();

    /** The screen-capture callback handed to the SDK. */
    public final SdkCallbackStub screenCallback = new SdkCallbackStub(this, 0);

    /** The silent-install completion callback handed to the SDK. */
    public final SdkCallbackStub installCallback = new SdkCallbackStub(this, 1);

    public final DeathRecipientHandler deviceListener = new DeathRecipientHandler(this, 2);

    /** The APK staged for a silent upgrade, if any. */
    public volatile File stagedUpdate;

    /**
     * The android context provided to this facade; used to bind to the SDK service.
     */
    public final Context context;

    /**
     * Awaited by the serial number lookup until the SDK service has connected.
     */
    public volatile CountDownLatch connectedLatch = new CountDownLatch(1);

    /** The SH SDK inter-app channel, once the service has connected. */
    public volatile SdkService sdkService;

    /** The panel timezones the SDK reports, loaded at most once. */
    public volatile Set timeZones;

    /** Guards against two simultaneous screen captures. */
    public final AtomicBoolean captureInFlight = new AtomicBoolean(false);

    /** Captures started, so each timeout knows whether its capture is still the latest. */
    public volatile int captures;

    /** The screenshot destination handed to the SDK for the in-flight capture. */
    public volatile String screenshotPath;

    /** The serial number cached after the first successful read. */
    public volatile String serialNumber;
    //endregion

    // ---------------------------------------------------------------------------------------------
    //region Player Actions -> Display Commands
    // The following methods implement player level actions by sending commands to the panel

    /**
     * Sets the panel colour temperature.
     */
    @Override
    public void setColourTemperature(int temperature) {
        controlChannel.applySettingAsync(20, temperature,
                "colour temperature");
    }

    /**
     * Sets the panel saturation.
     */
    @Override
    public void setSaturation(int saturation) {
        controlChannel.applySettingAsync(138, saturation,
                "saturation");
    }

    /**
     * Sets the panel contrast.
     */
    @Override
    public void setContrast(int value) {
        controlChannel.applySettingAsync(18, value, "contrast");
    }

    /**
     * Sets the panel backlight.
     */
    @Override
    public void setBacklight(int value) {
        controlChannel.applySettingAsync(16, value, "backlight");
    }

    /**
     * Reads the panel backlight, or 100 when it cannot be read.
     */
    @Override
    public int getMaxLevel() {
        // The query blocks, so it is skipped on the main thread. Both that case and a null result
        // give 100.
        if (!Looper.getMainLooper().isCurrentThread()) {
            final SharpPanelClient channel = controlChannel;
            // Mode 1 reads setting 16 as an Integer, or null when the panel is unavailable or
            // replies with a non-zero status.
            final Integer value = (Integer) channel.submitAndWait(new PanelQueryTask(channel, 16, 1), null);
            if (value != null) {
                return value;
            }
        }
        return 100;
    }

    /**
     * Mutes or unmutes the panel.
     */
    @Override
    public void setMute(boolean muted) {
        // The panel value is 1 for muted and 2 for unmuted, never 0.
        final int value = muted ? 1 : 2;
        controlChannel.applySettingAsync(141, value, "mute");
    }

    /**
     * Switches the panel on, falling back to the generic path when the panel refuses.
     */
    @Override
    public void screenOn() {
        // setPower takes 1 for on and 2 for off. When it returns false, the generic implementation
        // is used instead.
        if (!controlChannel.setPower(1)) {
            super.screenOn();
        }
    }

    /**
     * Switches the panel off, falling back to the generic path when the panel refuses.
     */
    @Override
    public void screenOff() {
        if (!controlChannel.setPower(2)) {
            super.screenOff();
        }
    }

    /**
     * Installs an update through the panel's silent installer.
     */
    @Override
    public void installPackage(final File file, final boolean isAuthorized) throws RemoteException {
        try {
            Log2.setTag("Sharp").debug("installApk: %s", file.getAbsolutePath());

            // Stage the APK on the shared storage, replacing any previous upload.
            final File sharedStorage = getSharedStorage();
            // Without shared storage nothing is staged. The exception ends up rethrown below.
            if (sharedStorage == null) {
                throw new Exception("Shared storage is not available for staging the update");
            }
            final File staged = new File(sharedStorage, "update.apk");
            // A leftover file that cannot be deleted is only logged. The copy truncates and
            // overwrites it anyway.
            if (staged.exists() && !staged.delete()) {
                Log2.setTag("Sharp").warn("installApk: could not remove the previous staged update");
            }

            Files.asByteSource(file).copyTo(Files.asByteSink(staged));
            // This is recorded before the request, so both the install callback and the rejection
            // path below can delete it.
            stagedUpdate = staged;

            // Ask the panel to silently install it. The result arrives on the install callback.
            final SdkServiceProxy proxy = (SdkServiceProxy) getSdkService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            final boolean accepted;
            try {
                // Transaction 3 parcel order is token, path, callback binder. The reply is an
                // exception header followed by an int flag.
                data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                data.writeString(staged.getAbsolutePath());
                data.writeStrongInterface(installCallback);
                proxy.remote.transact(3, data, reply, 0);
                reply.readException();
                accepted = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
            // On a rejection the staged copy is deleted here.
            if (!accepted) {
                clearStagedUpdate();
                throw new Exception("Unable to install");
            }
        } catch (Exception e) {
            // Checked exceptions escape unwrapped, even though only RemoteException is declared.
            throw SharpDisplayControl.<RuntimeException>rethrow(e);
        }
    }
    //endregion

    //region Device state
    @Override
    public boolean hasShellControl() {
        return true;
    }

    @Override
    public boolean supportsConcurrentHeavyDecode() {
        return true;
    }

    @Override
    public int getDeviceClass() {
        return 3;
    }

    /**
     * The serial comes from the SDK service, which connects after construction.
     */
    @Override
    public boolean hasExternalPowerControl() {
        return true;
    }

    /**
     * Switches the panel input source by name, falling back to the generic path
     * for unknown names or when the panel refuses.
     */
    @Override
    public void setScreenInputSource(String inputName) {
        final Integer input;
        if (inputName == null) {
            input = null;
        } else {
            // Lookup uses the trimmed, lower-cased name. A null name is treated as unknown.
            input = (Integer) SharpProtocol.SOURCES.get(inputName.trim().toLowerCase());
        }

        if (input == null) {
            Log2.setTag("Sharp").warn("screenInputSource: %s is not a known input name", inputName);
            super.setScreenInputSource(inputName);
            return;
        }

        // The generic path is also used when the panel refuses or does not answer in time.
        if (!controlChannel.applySettingWithTimeout(96, input, "input source")) {
            super.setScreenInputSource(inputName);
        }
    }

    /**
     * Reads the current input source name, or its code when the name is not known.
     */
    @Override
    public String getInputSource() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            final SharpPanelClient channel = controlChannel;
            final Integer value = (Integer) channel.submitAndWait(new PanelQueryTask(channel, 96, 1), null);
            if (value != null) {
                final int code = value;
                // This is a linear search by code. If several names share a code, the first one
                // iterated wins.
                for (Object item : SharpProtocol.SOURCES.entrySet()) {
                    final Map.Entry entry = (Map.Entry) item;
                    if (((Integer) entry.getValue()).intValue() == code) {
                        return (String) entry.getKey();
                    }
                }
                // An unlisted code is returned as hex, e.g. 18 becomes "0x12".
                return String.format("0x%02X", value);
            }
        }
        // The result is null on the main thread or when the read fails.
        return null;
    }
    //endregion

    //region Time
    /**
     * Sets the panel clock, sending the time as UTC.
     */
    @Override
    public void setTime(LocalDateTime dateTime)
    {
        Log2.setTag("Sharp").verbose("setTime: %s", Formats.DATE_TIME_FORMAT.print(dateTime));
        try {
            // Convert to UTC time internally
            final DateTime utcTime = dateTime.toDateTime((DateTimeZone) null).withZone(DateTimeZone.UTC);
            final SdkService service = getSdkService();
            // Joda months run from 1 to 12.
            boolean success = ((SdkServiceProxy) service).setDateTime(
                    utcTime.getYear(        ),
                    utcTime.getMonthOfYear(),
                    utcTime.getDayOfMonth(),
                    utcTime.getHourOfDay(),
                    utcTime.getMinuteOfHour(),
                    utcTime.getSecondOfMinute());
            if (!success) {
                Log2.setTag("Sharp").error("setTime: panel rejected %s (UTC)", utcTime);
            }
        } catch (Exception e) {
            Log2.setTag("Sharp").error("setTime: e = %s", e.getMessage());
        }
    }

    /**
     * Provides the timezones offered by the panel, loading them at most once.
     *
     * @return an empty set when the service does not offer timezones.
     */
    public Set getAvailableTimeZones(SdkService service) throws RemoteException {
        // Concurrent first calls may each query the service; the last one to finish is kept.
        final Set cached = timeZones;
        if (cached == null) {
            final SdkServiceProxy proxy = (SdkServiceProxy) service;
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            final String[] offered;
            try {
                data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                // Transaction 9 returns a string array. A null array becomes an empty set, which
                // is cached too, so the service is not asked again.
                proxy.remote.transact(9, data, reply, 0);
                reply.readException();
                offered = reply.createStringArray();
            } finally {
                reply.recycle();
                data.recycle();
            }
            final Set loaded = (offered == null) ? Collections.emptySet()
                    : new HashSet<>(Arrays.asList(offered));
            Log2.setTag("Sharp").verbose("getAvailableTimeZones: %s offered", loaded.size());
            timeZones = loaded;
            return loaded;
        }
        return cached;
    }

    /**
     * Sets the panel timezone.
     */
    @Override
    public void setTimeZone(String timezone) {
        // Not much we can do without a timezone to set there
        if (com.google.common.base.Strings.isNullOrEmpty(timezone)) return;

        try {
            final SdkService service  = getSdkService();
            // Throws when the service is not connected; the exception is caught and logged below.
            final Set        timezones = getAvailableTimeZones(service);

            // Check to see if there is timezone support.
            if (timezones.isEmpty()) {
                Log2.setTag("Sharp").warn("setTimeZone: no panel timezone support, using generic path");
                super.setTimeZone(timezone);
                return;
            }

            // Ignore a timezone this panel does not offer.
            if (!timezones.contains(timezone)) {
                // A timezone the panel does not offer is dropped; the generic path is not tried
                // either.
                Log2.setTag("Sharp").error("setTimeZone: [%s] is not offered by this panel, ignoring", timezone);
                return;
            }

            final SdkServiceProxy proxy = (SdkServiceProxy) service;
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            final boolean success;
            try {
                data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                data.writeString(timezone);
                // Transaction 10 takes the timezone string and replies with a non-zero int on
                // success.
                proxy.remote.transact(10, data, reply, 0);
                reply.readException();
                success = reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
            if (success) {
                Log2.setTag("Sharp").verbose("setTimeZone: [%s]", timezone);
            } else {
                Log2.setTag("Sharp").error("setTimeZone: panel rejected [%s]", timezone);
            }

        } catch (Exception e) {
            Log2.setTag("Sharp").error("setTimeZone: e = %s", e.getMessage());
        }
    }
    //endregion

    // ---------------------------------------------------------------------------------------------
    //region Maintenance

    /**
     * Performs a system restart.
     */
    @Override
    public void reboot() {
        try {
            final SdkServiceProxy proxy = (SdkServiceProxy) getSdkService();
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                // Transaction 1 has no payload. Only the exception header of the reply is checked.
                proxy.remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Exception ex) {
            Log2.setTag("Sharp").error("reboot: e = %s", ex.getMessage());
        }
    }

    /**
     * Gets the players serial number.
     */
    @Override
    public String getSerialNumber() {
        // The serial is looked up once and cached. On the main thread without a cached value, this
        // returns null without waiting.
        if (Strings.isNullOrEmpty(serialNumber) && !Looper.getMainLooper().isCurrentThread()) {

            // If the SH SDK package is not present then return the default
            if (!sdkPresent) {
                serialNumber = super.getSerialNumber();
                return serialNumber;
            }

            // Wait for the connection
            if (sdkService == null) {
                try {
                    // Waits at most 5000 ms. The await result is ignored, and sdkService is
                    // checked again instead.
                    connectedLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller still sees the interruption.
                    Thread.currentThread().interrupt();
                    Log2.setTag("Sharp").verbose("getSerialNumber: service not connected yet");
                    return null;
                }
                if (sdkService == null) {
                    Log2.setTag("Sharp").verbose("getSerialNumber: service not connected yet");
                    return null;
                }
            }

            // Obtain the Serial Number from the Sharp SDK
            try {
                final SdkServiceProxy proxy = (SdkServiceProxy) getSdkService();
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                final String serial;
                try {
                    data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                    // Transaction 12 replies with the serial as a string.
                    proxy.remote.transact(12, data, reply, 0);
                    reply.readException();
                    serial = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                // If the call is not supported on this panel fall back to the generic serial number
                if (com.google.common.base.Strings.isNullOrEmpty(serial)) {
                    // An empty serial falls back to the generic value. That value is cached too,
                    // so the panel is not asked again.
                    Log2.setTag("Sharp").warn("getSerialNumber: not supported by this panel, falling back");
                    serialNumber = super.getSerialNumber();
                    return serialNumber;
                }

                Log2.setTag("Sharp").verbose("getSerialNumber: [%s]", serial);
                serialNumber = serial;

            } catch (Exception e) {
                Log2.setTag("Sharp").error("getSerialNumber: e = %s", e.getMessage());
                // A failure returns null without caching, so the next call retries.
                return null;
            }
        }

        // Return the current serial number
        return serialNumber;
    }
    //endregion

    // ---------------------------------------------------------------------------------------------
    //region Sharp SDK

    /**
     * Obtains a reference to the SH SDK service
     */
    public SdkService getSdkService() throws Exception {
        // The local copy means the null check and the return see the same value, even if the field
        // is cleared by teardown.
        final SdkService service = sdkService;
        if (service == null) {
            throw new Exception("SH SDK service not ready");
        }
        return service;
    }

    /**
     * Returns the shared storage, or {@code null}
     * when it is unavailable or, from Android 11, when
     * all-files access has not been granted.
     */
    public static File getSharedStorage() {
        // From Android 11, shared storage is returned only when all-files access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && !Environment.isExternalStorageManager()) {
            Log2.setTag("Sharp").error("getSharedStorage: all files access has not been granted");
            return null;
        }

        final File external = Environment.getExternalStorageDirectory();
        if (external == null) {
            Log2.setTag("Sharp").error("getSharedStorage: no external storage");
            return null;
        }
        return external;
    }

    /**
     * Asks the panel to capture the screen into a file on the shared storage.
     */
    @Override
    public boolean takeScreenshot() {
        Log2.setTag("Sharp").verbose("takeScreenshot");

        final File sharedStorage = getSharedStorage();
        if (sharedStorage == null) {
            return false;
        }

        // The name is fixed, so each capture replaces the previous one.
        final File output = new File(sharedStorage, "screen.png");
        // One capture at a time.
        if (!captureInFlight.compareAndSet(false, true)) {
            Log2.setTag("Sharp").warn("takeScreenshot: a capture is already in flight");
            return false;
        }
        // Counts this capture, so a timeout left from an earlier one does not end it.
        final int capture = ++captures;

        // The old file is removed so the callback's existence and size check cannot accept a stale
        // image.
        if (output.exists() && !output.delete()) {
            Log2.setTag("Sharp").warn("takeScreenshot: could not remove the previous capture");
        }
        // Set after claiming the flag. The callback uses it when the SDK sends no path.
        this.screenshotPath = output.getAbsolutePath();

        try {
            final SdkService service = getSdkService();
            final String path = this.screenshotPath;
            final SdkServiceProxy proxy = (SdkServiceProxy) service;
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
                data.writeString(path);
                data.writeStrongInterface(screenCallback);
                // Transaction 4 parcel order is token, destination path, callback binder.
                proxy.remote.transact(4, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }

        } catch (Exception ex) {
            Log2.setTag("Sharp").error("takeScreenshot: e = %s", ex.getMessage());
            // A failed request releases the flag so the next capture can start.
            captureInFlight.set(false);
            return false;
        }

        // Give up on the capture if the panel never calls back.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run()
        {
            // Abandon a capture the panel never reported, so the next one can start.
            if (capture == captures && captureInFlight.compareAndSet(true, false)) {
                Log2.setTag("Sharp").error("takeScreenshot: no callback from the panel");
            }
        }}, 15000);

        // The capture is reported through the screen-capture callback.
        return true;
    }

    /**
     * Deletes the staged install file
     */
    public void clearStagedUpdate() {
        // The field is read and cleared before deleting, so a later call finds null and deletes
        // nothing.
        final File staged = stagedUpdate;
        stagedUpdate = null;
        if (staged != null && staged.exists() && !staged.delete()) {
            Log2.setTag("Sharp").warn("installApk: could not remove the staged update");
        }
    }

    /**
     * Binds to the SDK service.
     */
    private boolean connectToService(Context context)
    {
        boolean result = false;
        try {
            // bindService needs an explicit intent from Android 5, hence the package.
            final Intent intent = new Intent("jp.co.sharp.visualsolutions.idpiwb.sdk.SDKService");
            intent.setPackage(SDK_APK_PACKAGE);
            // A refused bind returns false, and sdkService then stays null.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log2.setTag("Sharp").error("connectToService: bindService refused");
                result = false;
            } else {
                result = true;
            }

        } catch (Exception ex) {
            Log2.setTag("Sharp").error("connectToService: e = %s", ex.getMessage());
        }
        return result;
    }

    /** connects to the SH SDK service, once it is present. */
    public final ServiceConnector serviceConnection = new ServiceConnector(this, 4);

    /**
     * Drop the SH SDK service connection and stop the panel command thread
     */
    @Override
    public void destroy()
    {
        if (sdkPresent) {
            try {
                final Context context = this.context;
                // unbindService throws when nothing was bound, e.g. after a refused bind. That
                // exception is caught and logged.
                context.unbindService(serviceConnection);

            } catch (Exception ex) {
                Log2.setTag("Sharp").error("destroy: %s", ex.getMessage());
            }
        }
        // Later SDK calls fail with "not ready" instead of using a stale binder.
        sdkService = null;
        // shutdownNow interrupts the command thread and drops queued commands.
        controlChannel.executor.shutdownNow();
    }

    /**
     * tells if this supports a SDK service
     */
    private boolean isSdkServicePresent(Context context) {
        try {

            final Intent intent = new Intent("jp.co.sharp.visualsolutions.idpiwb.sdk.SDKService");
            intent.setPackage(SDK_APK_PACKAGE);

            // resolveService returns null when no installed package offers the action.
            boolean isPresent =
                    context.getPackageManager()
                            .resolveService(intent, 0) != null;
            Log2.setTag("Sharp").verbose("isSdkServicePresent: %s", isPresent);
            return isPresent;
        } catch (Exception e) {
            Log2.setTag("Sharp").error("isSdkServicePresent: e = %s", e.getMessage());
        }
        return false;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, and T is inferred as RuntimeException at the call site.
        // The exception is thrown here; nothing is ever returned.
        throw (T) thrown;
    }
    //endregion
}
