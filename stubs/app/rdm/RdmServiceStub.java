// Stand-in for the service-side base of a board vendor's device service binder (com.quavalor.shadow.IQuavalorService).
package app.rdm;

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
