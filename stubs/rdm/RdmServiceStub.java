// Stand-in for the service-side base of a device management service's binder (com.amazon.ads.ema.api.IDeviceManagement).
package rdm;

import android.os.Binder;
import android.os.IBinder;

public abstract class RdmServiceStub extends Binder implements RdmService {
    /** First transaction code of the interface. */
    public static int transactionCode = IBinder.FIRST_CALL_TRANSACTION;

    public RdmServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
