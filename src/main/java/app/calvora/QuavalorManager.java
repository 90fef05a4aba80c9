/*
 * Device implementation that drives the hardware through a remote management service reached by
 * Binder. The constructor builds the service holder once. Each task then passes getRdmService,
 * which throws while that holder is null, before it reads the shared static connection and maps
 * results to return codes, with 1000 meaning success. Commands are handed by action number to
 * ManagerTask, ManagerPathTask and other tasks on the single executor. destroy stops the executor
 * accepting work and clears the holder, so tasks still queued fail at the gate and only log.
 */
package app.calvora;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import app.core.DeviceTask;
import app.device.GenericDevice;
import app.quavalor.ServiceConnector;
import app.quavalor.Utils;

import app.format.Formats;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;

import app.rdm.RdmServiceProxy;

import app.vendor.QuavalorHolder;

/**
 * Controls the device through a remote service. Most commands are queued on one single-thread
 * executor, so they run one at a time in call order and the public methods return before the work
 * is done. installPackage and getSerialNumber run on the caller's thread.
 */
public final class QuavalorManager extends GenericDevice {
    public Context context;
    public QuavalorHolder rdmService;
    /**
     * Single worker thread; keeps remote commands in call order and off the caller's thread.
     */
    public final ExecutorService executor;
    /**
     * Cache for the serial; volatile so a value written by a worker thread is seen by a later read
     * on the main thread.
     */
    public volatile String serialNumber;

    public QuavalorManager(Context context) {
        super(context);
        executor = Executors.newSingleThreadExecutor();
        this.context = context;
        Log2.setTag("Quavalor").info("create");

        try {
            // If creation throws, rdmService stays null, and each later command fails at the
            // getRdmService gate and logs instead of running.
            rdmService = QuavalorHolder.create(context);
        } catch (Exception e) {
            Log2.setTag("Quavalor").error("init: e = %s", e.getMessage());
        }
    }

    @Override
    public final void setTime(LocalDateTime time) {
        Log2.setTag("Quavalor").info("setTime: " + Formats.DATE_TIME.print(time));
        SetTimeTask task = new SetTimeTask(this, time);
        executor.execute(task);
    }

    /** Sets the clock the generic way, for when the device service cannot. */
    public final void setTimeGeneric(LocalDateTime time) {
        super.setTime(time);
    }

    @Override
    public final void setAutoStart() {
        Log2.setTag("Quavalor").info("setAutoStart: setting auto start");
        ManagerTask task = new ManagerTask(this, 2);
        executor.execute(task);
    }

    /**
     * Gate before each remote call. It throws when creation failed or after destroy cleared
     * the service.
     */
    public final QuavalorHolder getRdmService() throws Exception {
        QuavalorHolder service = rdmService;
        if (service == null) {
            throw new Exception("RDM service not ready");
        }
        return service;
    }

    @Override
    public final boolean hasExternalDisplayControl() {
        return true;
    }

    @Override
    public final void setDeviceOrientation(int orientation, boolean isStartup) {
        Log2.setTag("Quavalor").info("setDeviceOrientation: setting device orientation %d°, isStartup: %s", orientation, isStartup);
        // The orientation change runs as a DeviceTask with selector 2 on the same executor, after
        // any earlier queued commands.
        DeviceTask task = new DeviceTask(orientation, 2, this);
        executor.execute(task);
    }

    @Override
    public final void reboot() {
        ManagerTask task = new ManagerTask(this, 1);
        executor.execute(task);
    }

    @Override
    public final void screenOn() {
        // Action 3 reaches ManagerTask's last branch, the screen-on command.
        ManagerTask task = new ManagerTask(this, 3);
        executor.execute(task);
    }

    @Override
    public final void installPackage(File file, boolean isApk) {
        try {
            Log2.setTag("Quavalor").debug("installApk: %s", file.getAbsolutePath());

            // Copies the package into this app's external downloads folder as update.apk,
            // replacing any older copy, then asks the service to install that copy; runs on the
            // caller's thread and blocks until the remote call returns.
            File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloads == null) {
                Log2.setTag("Quavalor").error("installApk: unable to get downloads path");
            } else {
                File newFile = new File(Utils.appendTwoStrings(new StringBuilder().append(downloads.getPath()), File.separator, "update.apk"));
                if (newFile.exists()) {
                    Log2.setTag("Quavalor").error("installApk: update exists in downloads path, deleting.");
                    newFile.delete();
                }

                Files.asByteSource(file).copyTo(Files.asByteSink(newFile));
                getRdmService();
                String path = newFile.getAbsolutePath();

                Log.i("QuavalorApi", "Executing silent APK installation");
                app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                int returnCode;
                if (!connection.isBound()) {
                    // Same code mapping as the tasks: 1003 unbound, 1002 empty path, 1004 remote
                    // failure.
                    returnCode = 1003;
                } else if (TextUtils.isEmpty(path)) {
                    Log.e("QuavalorManager", "installApk: APK path cannot be null");
                    returnCode = 1002;
                } else {
                    try {
                        returnCode = ((RdmServiceProxy) connection.owner).installApk(path);
                    } catch (RemoteException e) {
                        ServiceConnector.logError("installApk", e);
                        returnCode = 1004;
                    }
                }

                if (returnCode != 1000) {
                    Log2.setTag("Quavalor").debug("installAPK: unable to install from path %s", newFile.getAbsolutePath());
                    // Any code but 1000 becomes an exception; the catch below rethrows it
                    // unchecked, so callers see the failure although the method declares nothing.
                    throw new Exception("Unable to install");
                } else {
                    Log2.setTag("Quavalor").info("installAPK: return code %s", returnCode);
                }
            }
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }

    @Override
    public final void destroy() {
        Log2.setTag("Quavalor").info("destroy");
        // shutdown lets already queued tasks run but rejects new ones, so calling a queued command
        // method after destroy throws from the executor.
        executor.shutdown();
        if (rdmService != null) {
            rdmService = null;
            context = null;
        }
    }

    @Override
    public final boolean takeScreenshot() {
        Log2.setTag("Quavalor").info("takeScreenshot: calling takeScreenshot");

        File downloads = Environment.getExternalStorageDirectory();
        if (downloads == null) {
            Log2.setTag("Quavalor").error("takeScreenshot: unable to get screenshot path");
            return false;
        }

        // The screenshot goes to screen.png at the root of external storage; action 1 selects
        // ManagerPathTask's screenshot branch.
        String path = Utils.appendTwoStrings(new StringBuilder().append(downloads.getPath()), File.separator, "screen.png");
        ManagerPathTask task = new ManagerPathTask(this, path, 1);
        executor.execute(task);
        // True only means the job was queued; the shot's result is just logged by the task.
        return true;
    }

    @Override
    public final void screenOff() {
        ManagerTask task = new ManagerTask(this, 0);
        executor.execute(task);
    }

    @Override
    public final void setTimeZone(String zoneId) {
        Log2.setTag("Quavalor").info(Utils.concatStrings("setTimeZone: ", zoneId));
        ManagerPathTask task = new ManagerPathTask(this, zoneId, 0);
        executor.execute(task);
    }

    @Override
    public final String getSerialNumber() {
        Log2.setTag("Quavalor").info("getSerialNumber");
        // On the main thread it returns the cached value, which may still be null, rather than
        // making a blocking Binder call there.
        if (Looper.getMainLooper().isCurrentThread()) {
            return serialNumber;
        }
        // Fetches only while the cache is null or empty; an unbound connection or a remote error
        // stores "", so the next call off the main thread tries again.
        if (Strings.isNullOrEmpty(serialNumber)) {
            try {
                getRdmService();
                app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                boolean bound = connection.isBound();
                String sn = "";
                if (bound) {
                    try {
                        sn = ((RdmServiceProxy) connection.owner).getSn();
                    } catch (RemoteException e) {
                        ServiceConnector.logError("getSn", e);
                    }
                }
                Log2.setTag("Quavalor").info("getSerialNumber: [%s]", sn);
                serialNumber = sn;
            } catch (Exception e) {
                Log2.setTag("Quavalor").error("getSerialNumber: e = %s", e.getMessage());
                // When the gate throws, the MAC address becomes the serial and, unless it is
                // empty, is not fetched again.
                serialNumber = getMacAddress();
            }
        }

        return serialNumber;
    }

    @Override
    public final boolean hasExternalPowerControl() {
        return true;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type T is unchecked, so any Throwable leaves without a throws
        // clause; callers write throw rethrow(x) so the compiler sees the statement end, though
        // this never returns normally.
        throw (T) thrown;
    }
}
