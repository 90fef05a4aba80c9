// Stand-in for the Kotlin runtime's Intrinsics null checks (older names) used by merged library code.
package runtime;

public final class Checks {
    private Checks() {
    }

    public static void checkParameterIsNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullExpressionValue(String expression, Object value) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
