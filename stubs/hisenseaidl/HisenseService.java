// Stand-in for a display vendor's system service binder interface (com.android.server.hisense.IHisenseAidlInterface).
package hisenseaidl;

import android.os.IInterface;

public interface HisenseService extends IInterface {
    String DESCRIPTOR = "com.android.server.hisense.IHisenseAidlInterface";
}
