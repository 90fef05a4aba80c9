// Stand-in for the Kotlin collections helpers take and joinToString used by the merged ACRA stream reader.
package app.maps;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static List take(int count, List items) {
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        return new ArrayList(items.subList(0, Math.min(count, items.size())));
    }

    /** The prefix/transform argument and the default-argument mask are not used by any caller. */
    public static String joinToString(Iterable items, String separator, Object unused, int mask) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }
}
