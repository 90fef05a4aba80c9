/*
 * Handles the death of a remote binder for one of three device classes, chosen by kind, so the
 * device drops its dead connection. For AmazonDisplayController and HisenseDevice it unbinds,
 * unlinks the device's own death recipient from the proxy's remote binder, and clears the service
 * field; it does nothing if that field is already null. For SharpDisplayControl it clears the SDK
 * service and the time zones and installs a fresh latch.
 */
package amazon.display.control;

import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

import app.device.GenericDevice;
import app.parsing.SharpDisplayControl;

import device.hisense.HisenseDevice;

import hisenseaidl.HisenseServiceProxy;

import rdm.RdmServiceProxy;

import uk.org.galrivio.log.Log2;

public final class DeathRecipientHandler implements IBinder.DeathRecipient {
    // 0 = Amazon, 1 = Hisense, otherwise Sharp
    public final int kind;
    /**
     * Cast to the class that matches kind inside binderDied; a mismatched pair throws
     * ClassCastException there.
     */
    public final GenericDevice target;

    public DeathRecipientHandler(GenericDevice genericDevice, int kind) {
        this.kind = kind;
        this.target = genericDevice;
    }

    @Override // android.os.IBinder.DeathRecipient
    public final void binderDied() {
        switch (this.kind) {
            case 0:
                Log2.getLogger("Amazon").error("binderDied");
                AmazonDisplayController amazonDisplayController = (AmazonDisplayController) this.target;
                if (amazonDisplayController.service != null) {
                    // Unbinding and unlinking happen only while a proxy is held, so a second death
                    // notice, or one after destroy, does nothing.
                    amazonDisplayController.context.unbindService(amazonDisplayController.serviceConnection);
                    ((RdmServiceProxy) amazonDisplayController.service).remote.unlinkToDeath(amazonDisplayController.deathRecipient, 0);
                    // With service null, the controller's next getService call starts a new bind.
                    amazonDisplayController.service = null;
                    return;
                }
                return;
            case 1:
                Log2.getLogger("Hisense").error("binderDied");
                HisenseDevice hisenseDevice = (HisenseDevice) this.target;
                if (hisenseDevice.service != null) {
                    hisenseDevice.context.unbindService(hisenseDevice.connection);
                    ((HisenseServiceProxy) hisenseDevice.service).remote.unlinkToDeath(hisenseDevice.callback, 0);
                    hisenseDevice.service = null;
                    return;
                }
                return;
            default:
                Log2.getLogger("Sharp").error("binderDied");
                SharpDisplayControl sharpDisplayControl = (SharpDisplayControl) this.target;
                sharpDisplayControl.sdkService = null;
                // A new one-count latch replaces the old one, so code that awaits it after this
                // point blocks until it is counted down again.
                sharpDisplayControl.connectedLatch = new CountDownLatch(1);
                sharpDisplayControl.timeZones = null;
                return;
        }
    }
}
