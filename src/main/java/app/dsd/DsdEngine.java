package app.dsd;

import app.core.DeviceTask;

import app.device.GenericDevice;

import app.belvitec.DisplayHandle;
import app.belvitec.BelviTecProxy;

import app.quavalor.ServiceConnector;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.org.galrivio.log.Log2;

/**
 * DSD player engine, brokering device commands through the com.dsdevices.belvitec service.
 *
 * <p>Screenshots, reboot, screen power, orientation, metrics and APK installs are passed to the bound
 * service; an update the service does not accept falls back to the default install.</p>
 */
public final class DsdEngine extends GenericDevice {

    public static final String TAG = "DsdEngine";

    /** Runs DSD commands off the UI thread so a slow/erroring service never blocks it. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True while a binding attempt is in-flight so concurrent takers
     * do not stack duplicate {@code bindService} calls.
     */
    public volatile boolean binding = false;

    /** The bound DSD service, or null while unbound. */
    public volatile DisplayHandle service;

    /** installApk waits on this latch for the service; replaced with a fresh one when the binder dies. */
    public volatile CountDownLatch serviceLatch = new CountDownLatch(1);

    /** Host context, used to bind the DSD service. */
    public final Context context;

    /* One-time log gates. */
    public final AtomicBoolean bindRefusedLogged = new AtomicBoolean(false);
    public final AtomicBoolean metricsKeysLogged = new AtomicBoolean(false);
    public final AtomicBoolean versionLogged = new AtomicBoolean(false);

    /**
     * Stays null until refreshMetrics completes a read off the main thread; getters return
     * whatever was last cached.
     */
    public volatile Double cpuTemp;
    public volatile Double cpuUsage;
    public volatile String ethMac;
    /**
     * Zero lets the first refresh go through; it is only advanced after a successful read, so a
     * failed read is retried on the next call.
     */
    public volatile long lastMetricsTime = 0;

    /** Connection used to bind the DSD service. */
    public final ServiceConnector serviceConnection = new ServiceConnector(this, 2);

    public DsdEngine(Context context) {
        super(context);
        this.context = context;
    }

    /** Removes the staged update file, if present. */
    public static void removeStagedUpdate(File file)
    {
        // A missing file is not an error; only a failed delete of an existing file is logged, and
        // the caller carries on.
        if (file.exists() && !file.delete()) {
            Log2.setTag("DsdEngine").warn("installApk: could not remove the staged update at %s", file.getAbsolutePath());
        }
    }

    @Override public boolean supportsConcurrentHeavyDecode() { return true; }

    @Override public String getSerialNumber() {
        refreshMetrics();
        return ethMac;
    }

    @Override public boolean hasExternalDisplayControl() { return true; }
    @Override public String getMacAddress() { refreshMetrics(); return ethMac; }
    /**
     * These return as soon as the command is queued, before the service has run it.
     */
    @Override public void screenOff() { Log2.setTag("DsdEngine").trace("screenOff"); executor.execute(new DsdCommandTask(this, DsdCommandTask.ACTION_SCREEN_OFF)); }
    @Override public void reboot() { Log2.setTag("DsdEngine").trace("reboot"); executor.execute(new DsdCommandTask(this, DsdCommandTask.ACTION_REBOOT)); }
    @Override public void screenOn() { Log2.setTag("DsdEngine").trace("screenOn"); executor.execute(new DsdCommandTask(this, DsdCommandTask.ACTION_SCREEN_ON)); }

    /**
     * Returns the CPU usage last reported by the service.
     */
    @Override public Double getAmbientTemperature()
    {
        refreshMetrics();
        return cpuUsage;
    }

    /**
     * Returns the CPU temperature reported by the service, or the default value when there is none.
     */
    @Override public Double getTemperature()
    {
        refreshMetrics();
        // Falls back to the default when the service gave no numeric cpu_temp.
        return cpuTemp != null ? cpuTemp : super.getTemperature();
    }

    /**
     * Takes a screenshot via the service, asynchronously.
     */
    @Override public boolean takeScreenshot()
    {
        Log2.setTag("DsdEngine").trace("takeScreenshot");
        executor.execute(new DsdCommandTask(this, DsdCommandTask.ACTION_TAKE_SCREENSHOT));
        // True means only that the capture was queued; a failed capture is logged, not reported
        // here.
        return true;
    }

    /**
     * Maps the rotation in degrees to the service's orientation code and applies it off the UI thread.
     */
    @Override public void setDeviceOrientation(int orientation, boolean isPowerSave) {
        int operation;
        // Example: 90 gives 1, 180 gives 2, 270 gives 3; 0 and any other value, such as -90 or
        // 360, give 0.
        switch (orientation) {
            case 90:  operation = 1; break;
            case 180: operation = 2; break;
            case 270: operation = 3; break;
            default:  operation = 0; break;
        }

        Log2.setTag(TAG).debug("setDeviceOrientation: %s, %s", orientation, operation);
        // Queued on the same single thread, so it runs after any earlier command.
        executor.execute(new DeviceTask(operation, 1, this));
    }

    @Override public boolean hasExternalPowerControl() { return true; }

    @Override
    public void installPackage(File file, boolean mustOverwrite) throws RemoteException, IOException {
        Log2.setTag(TAG).debug("installApk: %s", file.getAbsolutePath());

        /* bindIfNeeded returns null while binding is still in-flight. */
        DisplayHandle service = bindIfNeeded();
        if (service == null) {
            try {
                // Waits at most 10 s; on timeout or interrupt it uses whatever service is set by
                // then, and null skips to the default install.
                serviceLatch.await(10000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interruption) {
                /* Restore the interrupt flag. */
                Thread.currentThread().interrupt();
            }
            service = this.service;
        }

        if (service != null) {
            // Below Android 11 the shared storage root is used without a check; from Android 11 on
            // it needs all-files access, otherwise the app's own external directory is used.
            final boolean hasAllFilesAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
            final File staging = hasAllFilesAccess
                    ? Environment.getExternalStorageDirectory()
                    : null;

            final File dropbox = staging != null
                    ? staging
                    : context.getExternalFilesDir(null);

            // getExternalFilesDir returns null when no external storage is available.
            if (dropbox == null) {
                // sneakyThrow never returns, so this throw is never reached; the checked exception
                // escapes although the method does not declare it.
                throw sneakyThrow(new Exception("No external storage is available to stage the update"));
            }

            final File stagedApk = new File(dropbox, "xibo-update.apk");
            // Clears any copy left by an earlier attempt before writing the new one.
            removeStagedUpdate(stagedApk);
            // An I/O failure here propagates and skips the default install.
            Files.asByteSource(file).copyTo(Files.asByteSink(stagedApk));
            Log2.setTag(TAG).debug("stageUpdate: %s bytes at %s", stagedApk.length(), stagedApk.getAbsolutePath());

            try {
                String absolutePath = stagedApk.getAbsolutePath();
                if (((BelviTecProxy) service).applyPolicy(absolutePath)) {
                    Log2.setTag(TAG).info("installApk: the service accepted the update");
                    // The staged file is kept on success because the service installs from it.
                    return;
                }
                Log2.setTag(TAG).warn("installApk: service refused %s, all files access = %s",
                        stagedApk.getAbsolutePath(), hasAllFilesAccess);
            } catch (DeadObjectException e) {
                onServiceDead();
            } catch (RemoteException e) {
                Log2.setTag(TAG).error("installApk: %s", e.getMessage());
            }

            // On refusal or a remote failure the staged copy is removed and the default install
            // runs instead.
            removeStagedUpdate(stagedApk);
        }

        // Also reached when no service could be bound within the wait.
        super.installPackage(file, mustOverwrite);
    }

    /**
     * Asks the service to delete a screenshot, and deletes the file here if the service does not.
     */
    public void deleteScreenshot(DisplayHandle service, String path) {
        try {
            if (((BelviTecProxy) service).deleteFile(path)) {
                Log2.setTag(TAG).debug("deleteScreenshot: service removed %s", path);
                return;
            }
            Log2.setTag(TAG).warn("deleteScreenshot: service refused %s", path);
        } catch (DeadObjectException e) {
            onServiceDead();
        } catch (Exception e) {
            Log2.setTag(TAG).warn("deleteScreenshot: %s", e.getMessage());
        }
        File file = new File(path);
        // delete() is tried first; a file that is already gone counts as removed.
        if (!file.delete() && file.exists()) {
            Log2.setTag(TAG).error("deleteScreenshot: could not remove %s, all files access = %s", path,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager());
        }
    }

    /**
     * Refreshes the cached CPU temperature, CPU usage and Ethernet MAC from the service,
     * at most every 10 seconds and never on the main thread.
     */
    public void refreshMetrics() {
        // Skipped on the main thread because the service call blocks; otherwise at most one read
        // every 10 s.
        if (Looper.getMainLooper().isCurrentThread() || System.currentTimeMillis() - lastMetricsTime < 10000L)
            return;
        DisplayHandle service = bindIfNeeded();
        if (service != null) {
            try {
                BaseBundle info = ((BelviTecProxy) service).getDeviceInfo();
                if (info == null)
                    return;

                // Dumps every key once per engine, to show what the service reports.
                if (metricsKeysLogged.compareAndSet(false, true)) {
                    for (String key : info.keySet()) {
                        Object value = info.get(key);
                        Log2.setTag(TAG).debug("getSystemMetrics: key=%s, value=%s, type=%s",
                                key, value, value != null ? value.getClass().getSimpleName() : "null");
                    }
                }

                Object version = info.get("version");
                if (version != null && versionLogged.compareAndSet(false, true)) {
                    Log2.setTag(TAG).info("refreshMetrics: service version = %s", version);
                }

                Object mac = info.get("eth_mac");
                // A missing or empty MAC keeps the previous value, whereas temperature and usage
                // below are reset to null when absent or not numeric.
                if (mac instanceof String && !((String) mac).isEmpty()) {
                    ethMac = (String) mac;
                }

                Object temp = info.get("cpu_temp");
                cpuTemp = temp instanceof Number ? ((Number) temp).doubleValue() : null;

                Object usage = info.get("cpu_usage");
                cpuUsage = usage instanceof Number ? ((Number) usage).doubleValue() : null;
                lastMetricsTime = System.currentTimeMillis();
            } catch (DeadObjectException e) {
                onServiceDead();
            } catch (Exception e) {
                Log2.setTag(TAG).error("refreshMetrics: %s", e.getMessage());
            }
        }
    }

    /**
     * Unbinds from the service.
     */
    @Override
    public void destroy() {
        // Unbinds once a service is set or a bind is pending; clearing both makes the next
        // bindIfNeeded start a new bind, and a fresh latch makes installPackage wait for it.
        if (service != null || binding) {
            try {
                context.unbindService(serviceConnection);
            } catch (Exception releaseFailed) {
                /* The binding is already gone; nothing to do. */
            }
            serviceLatch = new CountDownLatch(1);
            service = null;
            binding = false;
        }
    }

    /**
     * Returns the bound service, starting a bind when none is bound or pending.
     *
     * <p>A refused bind is logged once.</p>
     */
    public DisplayHandle bindIfNeeded() {
        // Lock-free fast path: the volatile field is read once into a local.
        DisplayHandle service = this.service;
        if (service != null)
            return service;

        synchronized (this) {
            // Re-checked under the lock; while a bind is pending this returns null instead of
            // issuing a second bindService.
            if (this.service != null || binding)
                return this.service;
            Intent intent = new Intent("com.dsdevices.belvitec.BIND_DSD_SERVICE");
            intent.setPackage("com.dsdevices.belvitec");
            // Set before bindService so concurrent callers see the bind as pending.
            binding = true;
            try {
                if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    if (bindRefusedLogged.compareAndSet(false, true))
                        Log2.setTag("DsdEngine").error(
                                "bindIfNeeded: bind refused on DSD hardware - check the firmware exposes action %s in package %s, "
                                        + "and that the manifest <queries> names that package",
                                "com.dsdevices.belvitec.BIND_DSD_SERVICE", "com.dsdevices.belvitec");
                    // Cleared so a later call can retry; Android still expects unbindService after
                    // bindService returns false.
                    binding = false;
                    try {
                        context.unbindService(serviceConnection);
                    } catch (Exception unbindFailure) {
                        /* Nothing was bound. */
                    }
                }
            } catch (Exception bindFailure) {
                // A thrown bind, for example a SecurityException, also clears the flag so a later
                // call can retry.
                binding = false;
                Log2.setTag("DsdEngine").warn("bindIfNeeded: bindService failed, e = %s", bindFailure.getMessage());
            }
            // Usually still null here, because the connection is delivered later and
            // asynchronously.
            return this.service;
        }
    }

    /** The binder died (service process gone): rebuild availability so the next dispatch rebinds. */
    public void onServiceDead() {
        Log2.setTag("DsdEngine").warn("onServiceDead: binder died, will rebind on next use");
        // The latch is replaced before the service is cleared, so a caller that sees no service
        // waits on a fresh latch rather than one already released.
        this.serviceLatch = new CountDownLatch(1);
        this.service = null;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the exception is rethrown unchanged; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
