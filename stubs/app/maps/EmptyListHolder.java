// Stand-in for the Kotlin collections' EmptyList singleton used by the merged ACRA report data.
package app.maps;

import java.util.Collections;
import java.util.List;

public final class EmptyListHolder {
    public static final List INSTANCE = Collections.emptyList();

    private EmptyListHolder() {
    }
}
