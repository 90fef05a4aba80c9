// Stand-in for Kotlin's ComparisonsKt.compareValues used by the merged ACRA collector ordering.
package app.errorreport;

public final class ValueComparisons {
    private ValueComparisons() {
    }

    public static int compareNullable(Comparable a, Comparable b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
