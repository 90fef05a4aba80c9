// Stand-in for a display vendor's device service binder interface (com.dsdevices.belvitec.IDSDAidlInterface).
package app.belvitec;

import android.os.IInterface;

public interface DisplayHandle extends IInterface {
}
