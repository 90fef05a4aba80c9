// Stand-in for a board vendor's device service binder interface (com.quavalor.shadow.IQuavalorService).
package app.rdm;

import android.os.IInterface;

public interface RdmService extends IInterface {
    String DESCRIPTOR = "com.quavalor.shadow.IQuavalorService";

    /** Result codes: done, bad argument, service not bound, remote failure. */
    int RESULT_OK = 1000;
    int RESULT_BAD_ARGUMENT = 1002;
    int RESULT_NOT_BOUND = 1003;
    int RESULT_REMOTE_ERROR = 1004;
}
