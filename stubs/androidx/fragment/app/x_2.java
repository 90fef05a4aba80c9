// Stand-in for the small enum-ordinal helper the build merged into a fragment-library class: a 1-based kind to its 0-based index.
package androidx.fragment.app;

public final class x_2 {
    private x_2() {
    }

    public static int c(int kind) {
        return kind - 1;
    }
}
