package app.command;

import com.google.common.base.Strings;

/**
 * Compares the status code, not success. "200" matches only 200, and text that is not a number
 * never matches.
 */
public final class CodeMatchResult extends CommandResult {

    // Only look at status code
    @Override
public final boolean matches(String codeToMatch) {
        // If empty or null, just return true
        if (Strings.isNullOrEmpty(codeToMatch)) return true;
        // Attempt to parse code and compare
        try {
return Integer.parseInt(codeToMatch) == statusCode;
        } catch (Exception ignored) {
            return false;
        }
    }
}
