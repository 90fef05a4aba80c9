package app.validation;

/**
 * Tells when a SICP reply is complete, so the reader can stop waiting for more bytes.
 */
public abstract class ValidityChecker {
    /**
     * True when the bytes hold a whole SICP frame: at least as many bytes as its first (size)
     * byte gives, room for a command byte, and a last byte equal to the XOR of the bytes before it.
     */
    public static boolean isValid(byte[] reply) {
        if (reply == null || reply.length < 5) {
            return false;
        }
        int size = reply[0] & 0xFF;
        if (size < 5 || reply.length < size) {
            return false;
        }
        byte sum = 0;
        for (int i = 0; i < size - 1; i++) {
            sum ^= reply[i];
        }
        return reply[size - 1] == sum;
    }
}
