package exceptions;

/**
 * The stored schedule was downloaded but cannot be read. The caller keeps playing the schedule it
 * already has.
 */
public class InvalidScheduleException extends Exception {
    public InvalidScheduleException() {
        super("Invalid schedule");
    }

    public InvalidScheduleException(String message) {
        super(message);
    }
}
