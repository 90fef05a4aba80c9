// Stand-in for the Kotlin runtime's Intrinsics.checkNotNullParameter (another obfuscated name).
package jvm;

public final class Checks {
    private Checks() {
    }

    public static void requireNonNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
