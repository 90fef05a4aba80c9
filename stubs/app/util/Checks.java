// Stand-in for the Kotlin runtime's Intrinsics.compare used by the merged ACRA code.
package app.util;

public final class Checks {
    private Checks() {
    }

    public static int compare(int a, int b) {
        return Integer.compare(a, b);
    }
}
