// Stand-in for androidx AppOpsManagerCompat's API 29 helpers.
package compat;

import android.app.AppOpsManager;
import android.content.Context;

public final class AppOpsCompat {
    private AppOpsCompat() {
    }

    public static AppOpsManager getAppOpsManager(Context context) {
        return context.getSystemService(AppOpsManager.class);
    }

    public static int checkOpNoThrowPackage(AppOpsManager appOps, String op, int uid, String packageName) {
        if (appOps == null) {
            return AppOpsManager.MODE_IGNORED;
        }
        return appOps.unsafeCheckOpNoThrow(op, uid, packageName);
    }

    /** The package name that app ops attribute this context's calls to. */
    public static String getAttributionTag(Context context) {
        return context.getOpPackageName();
    }
}
