/*
 * Sends an activity-listener callback as a Binder transaction on the held remote binder. It writes
 * the interface token, a presence flag and then the message, and the reply rethrows any exception
 * raised on the far side.
 */
package app.xmr;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.xmr.XmrMessage;

/** Client-side proxy: forwards deliver() callbacks to the activity process. */
public final class ActivityProxy implements ActivityListener {
    public IBinder remote;

    @Override public IBinder asBinder() { return remote; }

    @Override // IXmrSubscriberActivity
    public void deliver(XmrMessage msg) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.xmr.IXmrSubscriberActivity");
            // Non-null marker that comes before the message fields.
            data.writeInt(1);
            msg.writeToParcel(data, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
