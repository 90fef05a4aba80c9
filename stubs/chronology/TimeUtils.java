// Stand-in for joda-time's DateTimeUtils' shared zone-names reference.
package chronology;

import java.util.concurrent.atomic.AtomicReference;

public final class TimeUtils {
    public static final AtomicReference sharedRef = new AtomicReference();

    private TimeUtils() {
    }
}
