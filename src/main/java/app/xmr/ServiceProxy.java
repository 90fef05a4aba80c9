/*
 * Sends a listener registration to the service's remote binder as transaction
 * FIRST_CALL_TRANSACTION. The listener is written as a strong binder and may be null. Any
 * exception the service reports in the reply is rethrown here.
 */
package app.xmr;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** Client-side proxy: the activity holds the service reference. */
public final class ServiceProxy implements SubscriberService {
    public IBinder remote;

    @Override public IBinder asBinder() { return remote; }

    @Override // IXmrSubscriberService
    public void register(ActivityListener intf) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.xmr.IXmrSubscriberService");
            data.writeStrongInterface(intf);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } finally {
            // Recycled in finally so the pooled parcels go back even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }
}
