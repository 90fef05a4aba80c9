/*
 * Thrown by TagExpander when a configured tag is missing or empty.
 */
package app.command;

public final class SubstitutionException extends Exception {
    public SubstitutionException(String message) {
        super(message);
    }
}
