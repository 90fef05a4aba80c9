// Stand-in for the Kotlin runtime's Intrinsics: e = checkNotNullParameter, b = checkNotNull.
package y4;

public final class f_2 {
    private f_2() {
    }

    public static void e(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void b(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
