/*
 * Predicate whose test is chosen by kind. It can check the expiry of a criteria or fault map
 * entry, check a byte array through ValidityChecker or SharpProtocol, or scan bytes for a frame
 * starting with *SAMADR. By default it tests for a non-empty byte array.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

import app.parsing.SharpProtocol;
import app.validation.ValidityChecker;
import uk.org.galrivio.log.Fault;

public final class TypedPredicate implements Predicate {

    public final int kind;

    public TypedPredicate(int kind) {
        this.kind = kind;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 3 expect a Map.Entry whose value is a CriteriaEntry or a Fault
                // respectively; other objects fail the cast.
                return ((CriteriaEntry) ((Map.Entry) obj).getValue()).isExpired();
            case 1:
                return ValidityChecker.isValid((byte[]) obj);
            case 2:
                return SharpProtocol.findFrame((byte[]) obj) != null;
            case 3:
                return ((Fault) ((Map.Entry) obj).getValue()).isExpired();
            case 4:
                // A null array gives false.
                byte[] input = (byte[]) obj;
                String str = null;
                if (input != null) {
                    String data = new String(input, StandardCharsets.US_ASCII);
                    // Steps through 24-character frames and only tries a start that leaves at
                    // least 19 characters. So a 43-character input checks offsets 0 and 24, but a
                    // 42-character one checks only 0.
                    for (int index = 0; index + 19 <= data.length(); index += 24) {
                        String frame = data.substring(index, Math.min(index + 24, data.length()));
                        if (frame.charAt(0) == '*' && frame.charAt(1) == 'S' && frame.charAt(2) == 'A' && "MADR".equals(frame.substring(3, 7))) {
                            str = frame;
                            break;
                        }
                    }
                }
                return str != null;
            default:
                return ((byte[]) obj).length > 0;
        }
    }
}
