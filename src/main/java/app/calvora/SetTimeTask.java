package app.calvora;

import android.os.RemoteException;

import org.joda.time.LocalDateTime;

import app.rdm.RdmServiceProxy;
import app.vendor.QuavalorHolder;

import uk.org.galrivio.log.Log2;

/**
 * Sets the device clock through the Quavalor device service. QuavalorManager submits it to its
 * single-thread executor. Result codes as the other Quavalor tasks: 1003 when the service is not
 * bound, 1004 on a RemoteException; only 1000 is success. When the service does not set the clock,
 * the generic route is taken (device-owner API, else the shell date command).
 */
public final class SetTimeTask implements Runnable {
    public final QuavalorManager manager;
    public final LocalDateTime time;

    public SetTimeTask(QuavalorManager manager, LocalDateTime time) {
        this.manager = manager;
        this.time = time;
    }

    @Override
    public final void run() {
        try {
            // Throws when the manager holds no service.
            manager.getRdmService();
            app.quavalor.QuavalorManager connection = QuavalorHolder.connection;
            int returnCode;
            if (connection == null || !connection.isServiceAvailable()) {
                returnCode = 1003;
            } else {
                try {
                    returnCode = ((RdmServiceProxy) connection.owner).setDeviceTime(time.toDateTime().getMillis());
                } catch (RemoteException e) {
                    app.quavalor.QuavalorManager.logRemoteException("setDeviceTime", e);
                    returnCode = 1004;
                }
            }

            if (returnCode != 1000) {
                Log2.setTag("Quavalor").error("setTime: e = non-zero return code %s", returnCode);
                manager.setTimeGeneric(time);
            }
        } catch (Exception e) {
            Log2.setTag("Quavalor").error("setTime: e = %s", e.getMessage());
            manager.setTimeGeneric(time);
        }
    }
}
