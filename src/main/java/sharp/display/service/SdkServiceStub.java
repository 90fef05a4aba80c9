/*
 * Abstract Binder base for the SDK service, with one constant set to zero.
 */
package sharp.display.service;

import android.os.Binder;

public abstract class SdkServiceStub extends Binder implements SdkService {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }
}
