// Stand-in for the Kotlin collections helper (listOf(vararg)) used by the merged ACRA field list.
package app.maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ReportFieldSet {
    private ReportFieldSet() {
    }

    public static List listOf(Object[] items) {
        return items.length == 0 ? Collections.emptyList() : Collections.unmodifiableList(Arrays.asList(items));
    }
}
