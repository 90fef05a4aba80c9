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

    /**
     * Sends the six ints in argument order as transaction 5. Returns true only when the int in the
     * reply is nonzero.
     */
    public final boolean setDisplayArea(int value1, int value2, int value3, int value4, int value5, int value6) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean z = false;
        try {
            data.writeInterfaceToken("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
            data.writeInt(value1);
            data.writeInt(value2);
            data.writeInt(value3);
            data.writeInt(value4);
            data.writeInt(value5);
            data.writeInt(value6);
            this.remote.transact(5, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the result is
            // read.
            reply.readException();
            if (reply.readInt() != 0) {
                z = true;
            }
            return z;
        } finally {
            // Both parcels are recycled even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
