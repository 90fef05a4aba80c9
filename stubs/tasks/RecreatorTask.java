// Stand-in for the androidx ActivityRecreator's posted lambdas: kind 2 marks the
// activity token being recreated, kind 3 unregisters the recreate callbacks.
package tasks;

import android.app.Application;

import compat.RecreateCallbacks;

public final class RecreatorTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object argument;

    public RecreatorTask(Object target, int kind, Object argument) {
        this.target = target;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                ((RecreateCallbacks) target).currentlyRecreatingToken = argument;
                break;
            case 3:
                ((Application) target).unregisterActivityLifecycleCallbacks((RecreateCallbacks) argument);
                break;
            default:
                break;
        }
    }
}
