// Stand-in for Kotlin's ExceptionsKt.addSuppressed.
package exceptions;

public final class ActionParser {
    private ActionParser() {
    }

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) {
            target.addSuppressed(suppressed);
        }
    }
}
