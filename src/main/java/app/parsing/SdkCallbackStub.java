/*
 * Receives Binder callbacks from the SDK service, handling either screen-capture results or
 * silent-install results, as chosen by the kind given at construction. For screen capture,
 * transaction 1 carries the written file path: the owner's in-flight flag is cleared, the file is
 * checked, and a ScreenShotExternalEvent is posted. For install, transaction 1 carries a success
 * flag: a failure is reported through AppRestarter, and the owner's staged APK is then cleared.
 * Any other transaction code falls through to Binder's default handling.
 */
package app.parsing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.common.base.Strings;

import java.io.File;

import app.events.ScreenShotExternalEvent;
import de.greenrobot.event.EventBus;
import restart.AppRestarter;
import uk.org.galrivio.log.Log2;

/**
 * Handles callbacks from the SH SDK service.
 * <p>
 * Each instance implements one SDK callback interface; the kind of callback is
 * selected when the object is constructed.
 */
public final class SdkCallbackStub extends Binder implements IInterface {
    /**
     * Kind 1 attaches the install descriptor, and every other kind attaches the screen-capture
     * descriptor.
     */
    public SdkCallbackStub(SharpDisplayControl service, int callbackKind) {
        this.kind = callbackKind;
        this.owner = service;

        switch (callbackKind) {
            case 1:
                attachInterface(this, "jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKInstallApkSilentCallback");
                break;
            default:
                attachInterface(this, "jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKScreenCaptureCallback");
                break;
        }
    }

    public final SharpDisplayControl owner;
    public final int kind;

    @Override
    public final IBinder asBinder() {
        switch (kind) {
            default:
            case 0:
                return this;
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
        switch (kind) {
            case 0: {
                // Only codes in the user transaction range carry an interface token to check.
                // INTERFACE_TRANSACTION lies outside that range, so it is answered with the
                // descriptor without reading a token.
                if (code >= 1 && code <= 0xffffff) {
                    data.enforceInterface("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKScreenCaptureCallback");
                }
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKScreenCaptureCallback");
                    return true;
                }
                switch (code) {
                    case 1: {
                        final String path = data.readString();
                        final SharpDisplayControl service = owner;
                        // Only the first callback for a capture that takeScreenshot started gets
                        // past this check. The owner's 15-second timeout also clears the flag, so
                        // a callback that arrives after the timeout, or a second callback, is
                        // logged and dropped.
                        if (!service.captureInFlight.compareAndSet(true, false)) {
                            Log2.setTag("Sharp").warn("takeScreenshot: callback arrived late or twice, ignoring");
                        } else {
                            // A null or empty path from the SDK falls back to the destination the
                            // owner handed over.
                            final String screenshotPath = Strings.isNullOrEmpty(path) ? service.screenshotPath : path;
                            final File screenshot = new File(screenshotPath);
                            // A missing or zero-length file is treated as a failed capture, and no
                            // event is posted for it.
                            if (screenshot.exists() &&
                                screenshot.length() != 0) {
                                Log2.setTag("Sharp").verbose("takeScreenshot: captured %s", screenshotPath);
                                EventBus.getDefault().post(new ScreenShotExternalEvent(screenshotPath));
                            } else {
                                Log2.setTag("Sharp").error("takeScreenshot: no image written to %s", screenshotPath);
                            }
                        }
                        // The reply is written even when the callback is ignored, so the caller
                        // still reads a normal reply.
                        reply.writeNoException();
                        return true;
                    }
                }
                return super.onTransact(code, data, reply, flags);
            }

            default: {
                if (code >= 1 && code <= 0xffffff) {
                    data.enforceInterface("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKInstallApkSilentCallback");
                }
                if (code == IBinder.INTERFACE_TRANSACTION) {
                    reply.writeString("jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKInstallApkSilentCallback");
                    return true;
                }
                switch (code) {
                    case 1: {
                        // Any non-zero int counts as success.
                        final boolean success = (0 != data.readInt());
                        Log2.setTag("Sharp").debug("installApk: install callback, success = %s", success);
                        final SharpDisplayControl service = owner;
                        if (!success) {
                            AppRestarter.fail("Upgrade failed: the Sharp SDK reported the silent install did not complete");
                        }
                        // This runs after the failure branch, so the staged APK is cleared on
                        // success as well.
                        service.clearStagedUpdate();
                        reply.writeNoException();
                        return true;
                    }
                }
                return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
