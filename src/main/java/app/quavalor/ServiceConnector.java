/*
 * Receives the Android binder callbacks for one bound service and hands the resulting interface to
 * one of five owner objects, chosen by kind. On connect it wraps the IBinder. If
 * queryLocalInterface returns a matching interface, that interface is used directly; otherwise a
 * proxy that holds the binder is built. The result is stored on the target, and for kind 1, kind 3
 * and the default kind, a death recipient taken from the target is linked to the binder. Kind 2
 * and the default kind count down a latch on the target so that waiting threads wake, and on
 * disconnect they replace that latch with a fresh one. Kind 0 drives QuavalorManager's owner and
 * bound fields, which isServiceAvailable reads.
 */
package app.quavalor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import amazon.display.control.AmazonDisplayController;
import rdm.RdmService;
import rdm.RdmServiceProxy;
import rdm.RdmServiceStub;
import app.dsd.DsdEngine;
import app.belvitec.DisplayHandle;
import app.belvitec.BelviTecProxy;
import app.belvitec.BelviTecStub;
import device.hisense.HisenseDevice;
import hisenseaidl.HisenseService;
import hisenseaidl.HisenseServiceProxy;
import hisenseaidl.HisenseServiceStub;
import app.parsing.SharpDisplayControl;
import sharp.display.service.SdkService;
import sharp.display.service.SdkServiceProxy;
import sharp.display.service.SdkServiceStub;

import uk.org.galrivio.log.Log2;

/**
 * One connection class serves five targets, selected by kind: 0 QuavalorManager, 1
 * AmazonDisplayController, 2 DsdEngine, 3 HisenseDevice, and any other value SharpDisplayControl.
 * target must match kind or the casts throw ClassCastException.
 */
public final class ServiceConnector implements ServiceConnection {
    public final int kind;
    public final Object target;

    /**
     * Nothing here checks that target and kind belong together. QuavalorManager's constructor, for
     * any mode other than 6, builds one of these with itself as target and kind 0.
     */
    public ServiceConnector(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /** Name the Quavalor tasks use for QuavalorManager.logRemoteException. */
    public static void logError(String method, RemoteException e) {
        QuavalorManager.logRemoteException(method, e);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Cases 0 to 3 each return. Any other kind falls through past the switch to the default
        // handling below it.
        switch (kind) {
            case 0: {
                Log.d("QuavalorManager", "onServiceConnected: AIDL 服务绑定成功");
            // touches the stub class before the binder is wrapped
            int stubCode = app.rdm.RdmServiceStub.transactionCode;
            // This stays null when the system passes a null binder. Owner is then cleared while
            // bound becomes true, so isServiceAvailable still reports false.
            Object service = null;

            if (iBinder != null) {
                // queryLocalInterface returns a non-null interface only when the service object
                // lives in this process; otherwise the binder is remote and must be wrapped in the
                // proxy.
                IInterface iface = iBinder.queryLocalInterface("com.quavalor.shadow.IQuavalorService");
                if(iface != null && iface instanceof app.rdm.RdmService) {
                    service = (app.rdm.RdmService) iface;
                } else {
                    service = new app.rdm.RdmServiceProxy(iBinder);
                }
            }

            ((QuavalorManager) target).owner = service;

            ((QuavalorManager) target).bound = true;
            return;
            }
            case 1: {
                RdmServiceProxy proxy;

                Log2.setTag("Amazon").info("onServiceConnected");
                int stubCode = RdmServiceStub.transactionCode;
                RdmService iface = null;
                if (iBinder != null) {
                    IInterface iInterface = iBinder.queryLocalInterface("com.amazon.ads.ema.api.IDeviceManagement");
                    if(iInterface != null && iInterface instanceof RdmService) {
                        iface = (RdmService) iInterface;
                    } else {
                        proxy = new RdmServiceProxy();
                        iface = proxy;
                        // The proxy receives the binder through its remote field, and the
                        // linkToDeath step below reads that field.
                        proxy.remote = iBinder;
                    }
                }
                ((AmazonDisplayController)target).service = iface;
                // The target's deathRecipient is registered so the target is told if the service
                // process dies. If linking throws, for example because the binder is already dead,
                // the error is only logged and the service field stays set.
                if(iface != null) {
                    try {
                        ((RdmServiceProxy)iface).remote.linkToDeath(((AmazonDisplayController)target).deathRecipient, 0);
                        return;
                    }
                    catch(RemoteException e) {
                        Log2.setTag("Amazon").error("onServiceConnected: %s", e.getMessage());
                    }
                }
                return;
            }
            case 2: {
                DisplayHandle service = null;

                Log2.setTag("DsdEngine").info("onServiceConnected: %s", componentName.flattenToShortString());
                DsdEngine engine = (DsdEngine) target;
                int stubCode = BelviTecStub.DEFAULT_VALUE;
                if (iBinder != null) {
                    IInterface iface = iBinder.queryLocalInterface("com.dsdevices.belvitec.IDSDAidlInterface");
                    if(iface != null && iface instanceof DisplayHandle) {
                        service = (DisplayHandle) iface;
                    } else {
                        BelviTecProxy proxy = new BelviTecProxy();
                        service = proxy;
                        proxy.remote = iBinder;
                    }
                }
                // The service is stored and binding is cleared before the latch is counted down. A
                // thread waiting on serviceLatch therefore finds both already updated when it
                // wakes.
                engine.service = service;
                ((DsdEngine) target).binding = false;
                ((DsdEngine) target).serviceLatch.countDown();
                return;
            }
            case 3: {
                HisenseService service = null;

                Log2.setTag("Hisense").info("onServiceConnected");
                int stubCode = HisenseServiceStub.transactionCode;
                if (iBinder != null) {
                    IInterface iface = iBinder.queryLocalInterface("com.android.server.hisense.IHisenseAidlInterface");
                    if (iface != null && iface instanceof HisenseService) {
                        service = (HisenseService) iface;
                    } else {
                        HisenseServiceProxy proxy = new HisenseServiceProxy();
                        service = proxy;
                        proxy.remote = iBinder;
                    }
                }

                ((HisenseDevice)target).service = service;
                // The target's callback is registered as the death recipient. On success the
                // method returns early; a RemoteException is only logged.
                if(service != null) {
                    try {
                        ((HisenseServiceProxy)service).remote.linkToDeath(((HisenseDevice) target).callback, 0);
                        return;
                    }
                    catch(RemoteException e) {
                        Log2.setTag("Hisense").error("onServiceConnected: %s", e.getMessage());
                    }
                }
                return;
            }
        }

        // This default handling runs for every kind other than 0 to 3.
        Log2.setTag("Sharp").info("onServiceConnected");
        int stubCode = SdkServiceStub.DEFAULT_CODE;
        SdkService service = null;
        if(iBinder != null) {
            IInterface iface = iBinder.queryLocalInterface("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService");
            if (iface != null && iface instanceof SdkService) {
                service = (SdkService) iface;
            } else {
                SdkServiceProxy proxy = new SdkServiceProxy();
                service = proxy;
                proxy.remote = iBinder;
            }
        }

        ((SharpDisplayControl)target).sdkService = service;

        // Unlike kinds 1 and 3, a linkToDeath failure here does not return early. connectedLatch
        // is counted down whether or not linking succeeded, and also when the binder was null.
        if(service != null) {
            try {
                ((SdkServiceProxy)service).remote.linkToDeath(((SharpDisplayControl) target).deviceListener, 0);
            }
            catch(RemoteException e) {
                Log2.setTag("Sharp").error("onServiceConnected: %s", e.getMessage());
            }
        }

        ((SharpDisplayControl)target).connectedLatch.countDown();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // The system calls this when the connection is lost, but the binding itself stays
        // registered, so onServiceConnected can run again later.
        switch (kind) {
            // Clearing both fields makes isServiceAvailable return false. It also lets bindService
            // bind again, because bindService skips only while bound is true.
            case 0: {
                Log.w("QuavalorManager", "onServiceDisconnected: AIDL 服务连接断开");
                ((QuavalorManager) target).owner = null;
                ((QuavalorManager) target).bound = false;
                return;
            }
            case 1: {
                ((AmazonDisplayController)target).service = null;
                Log2.setTag("Amazon").info("onServiceDisconnected");
                return;
            }
            case 2: {
                // The spent latch is replaced with a new one-count latch, so later waiters block
                // until the next onServiceConnected counts it down. Anyone still holding the old
                // latch stays released.
                Log2.setTag("DsdEngine").info("onServiceDisconnected");
                ((DsdEngine)target).serviceLatch = new CountDownLatch(1);
                ((DsdEngine)target).service = null;
                ((DsdEngine)target).binding = false;
                return;
            }
            case 3: {
                ((HisenseDevice)target).service = null;
                Log2.setTag("Hisense").info("onServiceDisconnected");
                return;
            }
        }

        // timeZones is dropped along with the service, and connectedLatch is reset in the same way
        // as kind 2 resets its latch.
        Log2.setTag("Sharp").info("onServiceDisconnected");
        ((SharpDisplayControl)target).sdkService = null;
        ((SharpDisplayControl)target).connectedLatch = new CountDownLatch(1);
        ((SharpDisplayControl)target).timeZones = null;
    }
}
