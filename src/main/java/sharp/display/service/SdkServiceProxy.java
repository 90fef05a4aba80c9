/*
 * Client side of a Binder service interface. setDateTime writes the interface token and six ints,
 * sends transaction 5 synchronously, and rethrows any exception the remote side reports. It then
 * reads an int reply as a boolean, with nonzero meaning true.
 */
package sharp.display.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SdkServiceProxy implements SdkService {
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final boolean setDateTime(int year, int month, int day, int hour, int minute, int second) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
            data.writeInt(year);
            data.writeInt(month);
            data.writeInt(day);
            data.writeInt(hour);
            data.writeInt(minute);
            data.writeInt(second);
            this.remote.transact(5, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
