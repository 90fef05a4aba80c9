// Stand-in for the Kotlin runtime's Intrinsics.checkNotNullParameter (one of its obfuscated names).
package y4;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(String name, Object value) {
        f_2.e(name, value);
    }
}
