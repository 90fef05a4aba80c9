/*
 * Runs one of two queued device jobs against the remote service, chosen by the action passed in: 0
 * sets the time zone from the path field, and any other value takes a screenshot into that path.
 * Both branches first pass the manager's not-ready gate, then reach the service through the static
 * shared connection. They turn binding and remote failures into return codes and only log the
 * outcome, so no exception escapes run.
 */
package app.calvora;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import app.device.EventPostTask;
import app.quavalor.ServiceConnector;

import uk.org.galrivio.log.Log2;

import app.rdm.RdmServiceProxy;

import app.vendor.QuavalorHolder;

public final class ManagerPathTask implements Runnable {
    public final int action;
    public final QuavalorManager manager;
    /**
     * Holds a time zone ID for action 0 and a file path for any other action.
     */
    public final String path;

    public ManagerPathTask(QuavalorManager manager, String path, int action) {
        this.action = action;
        this.manager = manager;
        this.path = path;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                String path = this.path;
                var manager = this.manager;
                try {
                    manager.getRdmService();
                    app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                    int returnCode;
                    // An unbound connection yields 1003 without a remote call; 1000 is the only
                    // code treated as success below.
                    if (!connection.isBound()) {
                        returnCode = 1003;
                    } else if (TextUtils.isEmpty(path)) {
                        Log.e("QuavalorManager", "setDeviceTimeZone: \u65f6\u533aID\u4e0d\u80fd\u4e3a\u7a7a");
                        returnCode = 1002;
                    } else {
                        try {
                            returnCode = ((RdmServiceProxy) connection.owner).setDeviceTimeZone(path);
                        } catch (RemoteException e) {
                            ServiceConnector.logError("setDeviceTimeZone", e);
                            returnCode = 1004;
                        }
                    }

                    if (returnCode != 1000) {
                        Log2.setTag("Quavalor").error("setTimeZone: e = non-zero return code %s", returnCode);
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("setTimeZone: e = %s", e.getMessage());
                }
            }
            default -> {
                String path = this.path;
                var manager = this.manager;
                try {
                    // Deleting any earlier file first means the exists check after the call only
                    // passes for a file the service wrote this time; a stale screen.png from a
                    // previous run would otherwise be taken for success.
                    File screenshot = new File(path);
                    if (screenshot.exists()) {
                        screenshot.delete();
                    }
                    manager.getRdmService();

                    app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                    int returnCode;
                    if (!connection.isBound()) {
                        returnCode = 1003;
                    } else {
                        try {
                            returnCode = ((RdmServiceProxy) connection.owner).shotScreen(path);
                        } catch (RemoteException e) {
                            ServiceConnector.logError("takeScreenshot", e);
                            returnCode = 1004;
                        }
                    }

                    Log2.setTag("Quavalor").info("takeScreenshot: called shotScreen: %s", path);
                    // Success needs both the file on disk and return code 1000; either one alone
                    // is logged as a failure.
                    if (!screenshot.exists() || returnCode != 1000) {
                        Log2.setTag("Quavalor").error("takeScreenshot: failed to save file, return code is %s.", returnCode);
                    } else {
                        // On success, an EventPostTask for the path with argument 1 runs on the
                        // main thread 5000 ms, that is five seconds, later.
                        new Handler(Looper.getMainLooper()).postDelayed(new EventPostTask(path, 1), 5000L);
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("takeScreenshot: e = %s", e.getMessage());
                }
            }
        }
    }
}
