// Stand-in for androidx AppOpsManagerCompat / ContextCompat helpers used by the merged permission check.
package compat;

import android.app.AppOpsManager;
import android.content.Context;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    public static String permissionToOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }

    public static int checkOpNoThrow(AppOpsManager appOps, String op, String packageName) {
        return appOps.noteProxyOpNoThrow(op, packageName);
    }

    public static <T> T getSystemService(Context context, Class<T> type) {
        return context.getSystemService(type);
    }
}
