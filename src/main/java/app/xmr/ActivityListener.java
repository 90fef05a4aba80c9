package app.xmr;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.galrivio.xmr.XmrMessage;

/** Callback plugged into the XMR subscriber, implemented on the activity side. */
public interface ActivityListener extends IInterface {
    /**
     * Receives an XMR message or an error report.
     */
    void deliver(XmrMessage msg) throws RemoteException;
}
