// Stand-in for a device management service's binder interface (com.amazon.ads.ema.api.IDeviceManagement).
package rdm;

import android.os.IInterface;

public interface RdmService extends IInterface {
    String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";
}
