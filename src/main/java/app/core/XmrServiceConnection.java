/*
 * Keeps the display manager's link to the XMR subscriber service as an Android ServiceConnection.
 * On connect it turns the binder into a SubscriberService and registers the display manager's
 * event callback. A dead binding stops XMR and restarts it if the setting still enables it, and a
 * null binding only stops it. A plain disconnect is just logged.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.xmr.ServiceProxy;
import app.xmr.SubscriberService;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

public final class XmrServiceConnection implements ServiceConnection {
    public final DisplayManager2 displayManager;

    public XmrServiceConnection(DisplayManager2 displayManager) {
        this.displayManager = displayManager;
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        Log2.setTag("XFA:DisplayManager").warning("mXmrConnection: binding has died, rebinding");
        // Stop and restart happen under xmrLock, so no other holder of that lock sees XMR half
        // restarted.
        synchronized (this.displayManager.xmrLock) {
            this.displayManager.stopXmr();
            if (PlayerSettings.isXmrEnabled()) {
                this.displayManager.startXmr();
            }
        }
    }

    @Override
    public final void onNullBinding(ComponentName componentName) {
        Log2.setTag("XFA:DisplayManager").warning("mXmrConnection: service returned a null binding");
        this.displayManager.stopXmr();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Log2.setTag("XFA:DisplayManager").warning("mXmrConnection: ServiceConnection has disconnected");
        this.displayManager.getClass();
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        SubscriberService subscriberService;
        if (iBinder == null) {
            subscriberService = null;
        } else {
            // A same-process binder gives back the local SubscriberService directly; any other
            // binder, or a local interface of another type, is wrapped in a ServiceProxy that
            // forwards to it.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("uk.org.galrivio.xmr.IXmrSubscriberService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof SubscriberService)) {
                ServiceProxy proxy = new ServiceProxy();
                proxy.remote = iBinder;
                subscriberService = proxy;
            } else {
                subscriberService = (SubscriberService) queryLocalInterface;
            }
        }
        this.displayManager.getClass();
        try {
            // A null binder leaves subscriberService null, so this call throws
            // NullPointerException, which is logged like a RemoteException and leaves the callback
            // unregistered.
            subscriberService.register(this.displayManager.eventCallback);
        } catch (RemoteException ignored) {
            Log2.setTag("XFA:DisplayManager").warning("mXmrConnection: Remote exception registering XmrActivity Interface");
        } catch (NullPointerException ignored) {
            Log2.setTag("XFA:DisplayManager").warning("mXmrConnection: NPE registering XmrActivity Interface");
        }
    }
}
