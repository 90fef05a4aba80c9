/*
 * Device-admin receiver plus static helpers that act through DevicePolicyManager for this app's
 * admin component: reboot, auto time, auto time zone, clock and time zone. Each time helper checks
 * the SDK level and only logs on older Android. runShell picks how to run a shell command. If the
 * app is not system-signed and a su probe succeeds, it uses the root runner; otherwise it uses the
 * system runner when the app is system-signed or device owner. onEnabled reports admin activation
 * to the server through XmdsReporter.
 */
package uk.org.galrivio.device;


import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import command.ShellResult;

import com.signage.suatv.r413.local.R;

import java.util.ArrayList;
import java.util.List;

import shell.RootShell;
import shell.ShellRunner;

import report.ErrorReport;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsReporter;

public class DeviceAdmin extends DeviceAdminReceiver {
    private final static String LOG_TAG = "DeviceAdmin";

    public DeviceAdmin() {
    }

    public static ComponentName getComponentName(Context context) {
        // Built from the application context, so any Activity or Service context yields the same
        // component.
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceAdmin(Context context) {
        // This tests device ownership, not just an active admin, because isDeviceOwnerApp is true
        // only for the device owner package.
        return getDpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    public static void reboot(Context context) {
        getDpm(context).reboot(getComponentName(context));
    }

    public static ShellResult runShell(Context context, String command) {
        boolean isDeviceAdmin = isDeviceAdmin(context);
        boolean isSystem = context.getResources().getBoolean(R.bool.is_system_uid);

        ShellResult shellResult = new ShellResult();
        shellResult.success = true;

        List<String> out = new ArrayList<>();
        List<String> err = new ArrayList<>();
        // Stays -1 when no runner runs or execute throws, so the exit-code test below reports
        // failure on those paths.
        int exitCode = -1;

        try {
            // Root is probed only for non-system builds. The su test runs first, and the system
            // runner is the fallback.
            if (!isSystem && RootShell.checkAvailable(RootShell.run("su", RootShell.testCommands), true)) {
                exitCode = ShellRunner.rootRunner.execute(command, out, err);
            } else if (isSystem || isDeviceAdmin) {
                exitCode = ShellRunner.systemRunner.execute(command, out, err);
            } else {
                Log2.setTag(LOG_TAG).error("runShell: Root access or system signing is required to run commands");
                shellResult.success = false;
            }
        } catch (Exception e) {
            shellResult.success = false;
        }

        shellResult.exitCode = exitCode;
        // The final success value depends on the exit code alone; 0 means success and any other
        // value means failure.
        shellResult.success = exitCode == 0;
        // Standard output lines come first and error lines follow in the same list, so callers
        // cannot tell them apart.
        shellResult.output.addAll(out);
        shellResult.output.addAll(err);

        return shellResult;
    }

    public static void setAutoTime(Context context, boolean autoTime) {
        // setAutoTimeEnabled and setAutoTimeZoneEnabled need API 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDpm(context).setAutoTimeEnabled(getComponentName(context), autoTime);
            return;
        }

        Log2.setTag(LOG_TAG).info("setAutoTime: not supported in this version of Android");
    }

    public static void setAutoTimeZone(Context context, boolean autoTimeZone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDpm(context).setAutoTimeZoneEnabled(getComponentName(context), autoTimeZone);
            return;
        }

        Log2.setTag(LOG_TAG).info("setAutoTimeZone: not supported in this version of Android");
    }

    public static void setTime(Context context, LocalDateTime dateTime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The local date-time is turned into epoch milliseconds using the default time zone,
            // which DevicePolicyManager.setTime requires on API 28 (P) and later.
            getDpm(context).setTime(getComponentName(context), dateTime.toDateTime().getMillis());
            return;
        }

        Log2.setTag(LOG_TAG).info("setTime: not supported in this version of Android");
    }

    public static void setTimeZone(Context context, String timeZone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Expects a time zone ID such as "Europe/London", as taken by
            // DevicePolicyManager.setTimeZone.
            getDpm(context).setTimeZone(getComponentName(context), timeZone);
            return;
        }

        Log2.setTag(LOG_TAG).info("setTimeZone: not supported in this version of Android");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        XmdsReporter.report(new ErrorReport(context.getApplicationContext(), 2, LOG_TAG, "onEnabled: Device admin mode enabled."), true);
    }
}
