// Stand-in for the service-side base of a display vendor's system service binder (com.android.server.hisense.IHisenseAidlInterface).
package hisenseaidl;

import android.os.Binder;
import android.os.IBinder;

public abstract class HisenseServiceStub extends Binder implements HisenseService {
    /** First transaction code of the interface. */
    public static int transactionCode = IBinder.FIRST_CALL_TRANSACTION;

    public HisenseServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
