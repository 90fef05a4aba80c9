// Stand-in for the Kotlin runtime's Intrinsics.checkNotNullParameter (one of its obfuscated names).
package y4;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
