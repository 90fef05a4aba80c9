// Stand-in for the Kotlin collections' EmptyMap singleton used by the merged ACRA report data.
package app.maps;

import java.util.Collections;
import java.util.Map;

public final class EmptyMapHolder {
    public static final Map INSTANCE = Collections.emptyMap();

    private EmptyMapHolder() {
    }
}
