// Stand-in for Kotlin's kotlin.text.Regex (split only).
package text;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class Regex {
    public final Pattern pattern;

    public Regex(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** Like Kotlin's split: trailing empty parts are kept. */
    public List split(CharSequence input) {
        return Arrays.asList(pattern.split(input, -1));
    }
}
