/*
 * Client side of a Binder interface: each method packs its arguments into a Parcel, sends them to
 * the held remote binder under a fixed transaction code, and unpacks the reply. Every call first
 * writes the same interface token, which the receiving side checks before it reads any arguments.
 * Each call then calls readException, so an error raised in the service is rethrown here as an
 * exception. Both parcels go back to the pool in finally blocks, whatever the outcome. The remote
 * field must be set before any call; the two methods without a known transaction code throw
 * without touching it.
 */
package app.belvitec;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class BelviTecProxy implements DisplayHandle {
    /**
     * Binder for the service process; every transact goes through it, and asBinder hands it out as
     * is.
     */
    public IBinder remote;

    public final boolean isAppPermitted(String packageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            data.writeString(packageName);
            // Flags 0 makes the call synchronous, so the reply parcel is filled before transact
            // returns; code 6 must match the method numbering on the service side.
            remote.transact(6, data, reply, 0);
            reply.readException();
            // Booleans travel as ints: any non-zero value reads as true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
    public final Bundle getDeviceInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            remote.transact(5, data, reply, 0);
            reply.readException();
            // The service writes an int marker first; zero means no Bundle follows and the method
            // returns null, otherwise the Bundle is read from the rest of the reply.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void restartPlayer() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            // The reason sent with the restart request is this fixed text, not anything from the
            // caller.
            data.writeString("Example Player requested restart");
            remote.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void setDisplayMode(int mode) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            data.writeInt(mode);
            // The mode goes as a plain int; no range is checked on this side.
            remote.transact(7, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void shutdownDevice() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            remote.transact(3, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final String getFirmwareVersion() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            remote.transact(4, data, reply, 0);
            reply.readException();
            // The version can be null if the service wrote a null string.
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final boolean applyPolicy(String policyId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            data.writeString(policyId);
            remote.transact(9, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void triggerUpdate() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dsdevices.belvitec.IDSDAidlInterface");
            remote.transact(2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The service writes a screenshot and returns its path. The transaction code of this call is
     * not known, so it fails as a call to a service without that method would.
     */
    public final String takeScreenshot() throws RemoteException {
        throw new RemoteException("com.dsdevices.belvitec.IDSDAidlInterface.takeScreenshot: transaction code not known");
    }

    /**
     * Asks the service to delete a file it wrote. The transaction code of this call is not known,
     * so it fails as a call to a service without that method would.
     */
    public final boolean deleteFile(String path) throws RemoteException {
        throw new RemoteException("com.dsdevices.belvitec.IDSDAidlInterface.deleteFile: transaction code not known");
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
