/*
 * Base for the service side of the same display handle Binder interface.
 */
package app.belvitec;

import android.os.Binder;

public abstract class BelviTecStub extends Binder implements DisplayHandle {

    public static final int DEFAULT_VALUE = 0;
}
