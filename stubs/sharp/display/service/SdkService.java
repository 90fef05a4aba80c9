// Stand-in for a display vendor's SDK service binder interface (jp.co.sharp.visualsolutions.idpiwb.sdk.ISDKService).
package sharp.display.service;

import android.os.IInterface;

public interface SdkService extends IInterface {
}
