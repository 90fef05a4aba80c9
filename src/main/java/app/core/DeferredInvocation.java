package app.core;

import app.device.DeviceControl;

/**
 * Captures target, key and flag so setDeviceOrientation can run later from a queue or another thread.
 */
public final class DeferredInvocation implements Runnable {
    public final DeviceControl target;

    public final int key;

    public final boolean flag;

    public DeferredInvocation(DeviceControl target, int key, boolean flag) {
        this.target = target;
        this.key = key;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.target.setDeviceOrientation(this.key, this.flag);
    }
}
