package app.xmds;

/**
 * A call to the CMS failed: the server could not be reached, answered with a SOAP fault, or sent
 * something that could not be read.
 */
public class XmdsException extends Exception {
    public XmdsException(String message) {
        super(message);
    }

    public XmdsException(String message, Throwable cause) {
        super(message, cause);
    }
}
