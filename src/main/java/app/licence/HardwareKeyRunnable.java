/*
 * Resolves a hardware key for the loading screen. Mode 0 tries the device serial number; once the
 * activity's deadline has passed with no serial, it reports the problem and falls back to a
 * generated device id. Any other mode closes the activity. After the activity's resolved flag is
 * set, mode 0 does nothing, so repeated runs are harmless.
 */
package app.licence;

import android.os.SystemClock;

import com.google.common.base.Strings;

import app.device.DeviceControl;
import app.device.DeviceUtils;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.XmdsReporter;
import util.converter.AbstractConverter;

public final class HardwareKeyRunnable implements Runnable {
    public final int mode;
    public final LoadingActivity activity;

    public HardwareKeyRunnable(LoadingActivity loadingActivity, int mode) {
        this.mode = mode;
        this.activity = loadingActivity;
    }

    @Override
    public final void run() {
        LoadingActivity loadingActivity = this.activity;
        switch (this.mode) {
            case 0:
                try {
                    if (!loadingActivity.resolved.get()) {
                        DeviceControl deviceControl = DeviceUtils.getDeviceControl(loadingActivity.getApplicationContext());
                        String serial = deviceControl.getSerialNumber();
                        if (!Strings.isNullOrEmpty(serial)) {
                            loadingActivity.onHardwareKeyResolved(serial);
                        } else {
                            // For example, with deadlineMillis 10000 and elapsedRealtime 9000,
                            // 1000 ms remain, so this attempt only logs and resolves nothing.
                            long remaining = loadingActivity.deadlineMillis - SystemClock.elapsedRealtime();
                            if (remaining > 0) {
                                Log2.getLogger("LoadingActivity").debug("attemptHardwareKey: no serial yet, %sms of budget left", remaining);
                            } else {
                                // The 45000 in the log message is a fixed value and is not derived
                                // from deadlineMillis.
                                Log2.getLogger("LoadingActivity").error("attemptHardwareKey: no serial after %sms, using a generated one", 45000L);
                                // The error report is submitted before the fallback id is handed
                                // to the activity.
                                XmdsReporter.submit(new ErrorReport(loadingActivity.getApplicationContext(), "Other", "both", null, "Device serial number not available, using a random one"), true);
                                loadingActivity.onHardwareKeyResolved(AbstractConverter.getDeviceId(loadingActivity.getApplicationContext()));
                            }
                        }
                    }
                    return;
                } catch (Throwable th) {
                    Log2.getLogger("LoadingActivity").error("attemptHardwareKey: %s", th.getMessage());
                    return;
                }
            default:
                loadingActivity.finish();
                return;
        }
    }
}
