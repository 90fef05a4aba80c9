// Stand-in for the Kotlin collections helper ArraysKt.asList used by the merged ACRA collector registry.
package app.maps;

import java.util.Arrays;
import java.util.List;

public final class ByteArrays {
    private ByteArrays() {
    }

    public static List asList(Object[] items) {
        return Arrays.asList(items);
    }
}
