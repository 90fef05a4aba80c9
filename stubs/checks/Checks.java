// Stand-in for the Kotlin runtime's Intrinsics.checkParameterIsNotNull.
package checks;

public final class Checks {
    private Checks() {
    }

    public static void checkParameterNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
