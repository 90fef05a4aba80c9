package exceptions;

/**
 * The schedule holds no item to try.
 */
public class EmptyScheduleException extends Exception {
    public EmptyScheduleException() {
        super("Empty schedule");
    }
}
