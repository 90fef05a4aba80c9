// Stand-in for the Kotlin text helper (StringsKt.endsWith) merged into the ACRA code.
package app.text;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean endsWith(String text, String suffix) {
        return text.endsWith(suffix);
    }
}
