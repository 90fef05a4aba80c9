package app.widgets;

/**
 * Thrown when no widget with the asked id is known from the CMS's required files.
 */
public class WidgetDataException extends Exception {
    public WidgetDataException(String message) {
        super(message);
    }
}
