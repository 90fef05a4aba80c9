/*
 * Receives register transactions and turns the passed binder into an ActivityListener. It then
 * stores that listener on the service's current web socket handler and message pump, where each
 * one exists. A binder living in this process is used directly through queryLocalInterface. A
 * remote binder is wrapped in an ActivityProxy so deliver() calls go back across Binder. A null
 * binder clears both listeners.
 */
package app.xmr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.xmr.XmrSubscriberService;

/** Service-side stub: binds the transaction codes to the service methods. */
public final class SubscriberStub extends Binder implements SubscriberService {
    private final XmrSubscriberService service;

    public SubscriberStub(XmrSubscriberService service) {
        // Attaching the local interface lets same-process callers get this object back from
        // queryLocalInterface.
        attachInterface(this, "uk.org.galrivio.xmr.IXmrSubscriberService");
        this.service = service;
    }

    @Override public IBinder asBinder() { return this; }

    @Override
    public void register(ActivityListener intf) {
        // hand the listener to whichever transports exist
        WebSocketHandler w = service.webSocketHandler;
        if (w != null) w.listener = intf;
        final MessagePump mq = service.messagePump;
        if (mq != null) mq.listener = intf;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user transaction codes carry the interface token, and a mismatch makes
        // enforceInterface throw. System codes such as INTERFACE_TRANSACTION skip this check.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("uk.org.galrivio.xmr.IXmrSubscriberService");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("uk.org.galrivio.xmr.IXmrSubscriberService");
            return true;
        }
        // Every other code goes to Binder's default handling.
        if (code != TRANSACTION_register) return super.onTransact(code, data, reply, flags);

        IBinder binder = data.readStrongBinder();
        ActivityListener arg;
        if (binder == null) {
            arg = null;
        } else {
            IInterface local = binder.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberActivity");
            if (local instanceof ActivityListener) {
                arg = (ActivityListener) local;
            } else {
                ActivityProxy proxy = new ActivityProxy();
                proxy.remote = binder;
                arg = proxy;
            }
        }
        register(arg);
        reply.writeNoException();
        return true;
    }

    public static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
}
