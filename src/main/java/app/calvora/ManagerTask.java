/*
 * Maps each action code to one remote device call and logs any failure instead of throwing, so a
 * failing command never stops the executor's later tasks. Action 0 and the last branch send raw
 * commands with an empty payload through the object returned by the manager's gate. Actions 1 and
 * 2 call named methods on the static connection, and only when it is bound.
 */
package app.calvora;

import android.os.RemoteException;

import app.quavalor.ServiceConnector;

import app.rdm.RdmServiceProxy;

import app.vendor.QuavalorHolder;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Runs one remote device command chosen by action: 0, 1, 2, or any other value for the last
 * branch. QuavalorManager submits these to a single-thread executor, so they run one at a time in
 * submission order.
 */
public final class ManagerTask implements Runnable {
    public final QuavalorManager manager;
    public final int action;

    public ManagerTask(QuavalorManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                var manager = this.manager;
                try {
                    var dm = manager.getRdmService();
                    // Command 54 with an empty payload; screenOff queues this branch as action 0.
                    dm.sendCommand(new byte[0], 54);
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("screenOff: e = %s", e.getMessage());
                }
                break;
            case 1:
                manager = this.manager;
                try {
                    // Called only for its not-ready check. The remote call itself goes through the
                    // static QuavalorHolder.connection.
                    manager.getRdmService();
                    app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                    // When the connection is unbound, the reboot is skipped and nothing is logged,
                    // whereas the other branches record code 1003.
                    if (connection.isBound()) {
                        try {
                            ((RdmServiceProxy) connection.owner).reboot();
                        } catch (RemoteException e) {
                            ServiceConnector.logError("reboot", e);
                        }
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("reboot: e = %s", e.getMessage());
                }
                break;
            case 2:
                manager = this.manager;
                try {
                    manager.getRdmService();
                    // The package to start automatically is this app's own, looked up through the
                    // manager's context.
                    var packageName = XmdsClient.getAppPackage(manager.context);

                    app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
                    int returnCode;
                    if (!connection.isBound()) {
                        returnCode = 1003;
                    } else {
                        try {
                            returnCode = ((RdmServiceProxy) connection.owner).setAppAutoStart(packageName);
                        } catch (RemoteException e) {
                            ServiceConnector.logError("setAppAutoStart", e);
                            returnCode = 1004;
                        }
                    }

                    if (returnCode != 1000) {
                        // Turning a failure code into an exception routes it to the same log line
                        // as other errors; for example, code 1003 logs "setAutoStart: e = Non-zero
                        // return code: 1003".
                        throw new Exception("Non-zero return code: " + returnCode);
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("setAutoStart: e = %s", e.getMessage());
                }
                break;
            default:
                manager = this.manager;
                try {
                    var dm = manager.getRdmService();
                    // Command 4 with an empty payload; screenOn queues this as action 3, and any
                    // action other than 0, 1 and 2 lands here.
                    dm.sendCommand(new byte[0], 4);
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("screenOn: e = %s", e.getMessage());
                }
                break;
        }
    }
}
