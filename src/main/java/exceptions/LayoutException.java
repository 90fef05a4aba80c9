package exceptions;

/**
 * A layout or widget has nothing to show, such as an ad space with no ad available.
 */
public class LayoutException extends Exception {
    public LayoutException() {
        super("No ad available");
    }

    public LayoutException(String message) {
        super(message);
    }
}
