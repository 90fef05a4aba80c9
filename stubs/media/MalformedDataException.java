// Stand-in for the media library's ParserException.createForMalformedContainer.
package media;

import java.io.IOException;

public final class MalformedDataException extends IOException {
    public MalformedDataException(String message) {
        super(message);
    }

    /**
     * Only the message; no malformed flag.
     */
    public static MalformedDataException createMalformed(String message) {
        return new MalformedDataException(message);
    }
}
