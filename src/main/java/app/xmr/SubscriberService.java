package app.xmr;

import android.os.IInterface;
import android.os.RemoteException;

/** Binding service exposed by the player for an Activity to subscribe to
 * any events coming up from the web socket / 0mq publisher. */
public interface SubscriberService extends IInterface {
    /**
     * register an interface to intercept callbacks from the 0mq/websock.
     * Pass null to remove your association.
     */
    void register(ActivityListener intf) throws RemoteException;
}
