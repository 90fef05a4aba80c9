/*
 * Runs one of two actions on the held activity, chosen by kind: kind 0 finishes it, and any other
 * kind recreates it unless it is already finishing. On API 28 and later recreation is a direct
 * recreate(). Below that, it first tries a reflective path that reads the activity's token and
 * thread fields, registers lifecycle callbacks and posts tasks on a shared handler around the
 * recreate. It falls back to a plain recreate() when a needed reflective member or value is
 * missing, or when any step throws.
 */
package app.errorreport;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import java.lang.reflect.Method;

import tasks.RecreatorTask;

import compat.ActivityReflection;
import compat.RecreateCallbacks;

import runtime.Checks;

public final class ActivityRecreator implements Runnable {
    public final int kind;
    public final Activity activity;

    public ActivityRecreator(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        switch (this.kind) {
            case 0:
                Checks.checkParameterIsNotNull("$activity", activity);
                activity.finish();
                return;
            default:
                if (!activity.isFinishing()) {
                    int i10 = Build.VERSION.SDK_INT;
                    if (i10 >= 28) {
                        activity.recreate();
                    } else {
                        boolean needsRelaunch = i10 == 26 || i10 == 27;
                        Method relaunchMethod = ActivityReflection.relaunchMethod;
                        // The reflective path needs relaunchMethod on API 26 and 27, and at least
                        // one of the two recreate members on any level below 28; otherwise control
                        // goes straight to the plain recreate().
                        if ((!needsRelaunch || relaunchMethod != null)
                                && (ActivityReflection.primaryRecreate != null || ActivityReflection.fallbackRecreate != null)) {
                            try {
                                Object token = ActivityReflection.tokenField.get(activity);
                                // A null token or thread skips the reflective path and ends at the
                                // plain recreate() below.
                                if (token != null) {
                                    Object activityThread = ActivityReflection.activityThreadField.get(activity);
                                    if (activityThread != null) {
                                        Application application = activity.getApplication();
                                        RecreateCallbacks recreateCallbacks = new RecreateCallbacks(activity);
                                        // The callbacks are registered, and the first task posted,
                                        // before the relaunch or recreate call runs.
                                        application.registerActivityLifecycleCallbacks(recreateCallbacks);
                                        Handler handler = ActivityReflection.handler;
                                        handler.post(new RecreatorTask(recreateCallbacks, 2, token));
                                        try {
                                            if (needsRelaunch) {
                                                // On API 26 and 27 the thread's relaunch method is
                                                // invoked with the token and fixed arguments in
                                                // place of recreate().
                                                relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // Posted in finally so the second task is queued even
                                            // if the call above throws; on success the return
                                            // below skips the plain recreate().
                                            handler.post(new RecreatorTask(application, 3, recreateCallbacks));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable th) {
                                // Any failure of the reflective path falls back to a plain recreate below
                            }
                        }
                        activity.recreate();
                    }
                }
                return;
        }
    }
}
