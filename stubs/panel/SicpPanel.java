// Stand-in for a Philips (TPV) panel's SICP server on loopback port 5000 (part of a device, not rebuilt): keeps what each
// command frame sets and acknowledges it in the frame form SicpFrames reads.
package panel;

import java.util.Map;
import java.util.TreeMap;

/**
 * A frame is its size (every byte), monitor id, group, command, data, and the XOR of every byte
 * before it. A whole frame is answered ACK (0x06) and its data kept by command; a frame whose
 * checksum is wrong is answered NACK (0x15).
 */
public class SicpPanel extends LoopbackPanel {
    /** The data last sent, by command byte. */
    public final Map<String, String> state = new TreeMap<>();

    @Override
    protected boolean complete(byte[] request) {
        return request.length > 0 && request.length >= (request[0] & 0xFF);
    }

    @Override
    protected synchronized byte[] answer(byte[] request) {
        StringBuilder hex = new StringBuilder();
        byte sum = 0;
        for (int i = 0; i < request.length; i++) {
            sum ^= i < request.length - 1 ? request[i] : 0;
            hex.append(String.format(i == 0 ? "%02X" : " %02X", request[i]));
        }
        told.add(hex.toString());
        boolean whole = request.length >= 5 && sum == request[request.length - 1];
        if (whole) {
            // the data bytes: after size, monitor id, group and command, before the checksum
            state.put(hex.substring(9, 11), hex.substring(11, hex.length() - 3).trim());
        }
        byte[] reply = {5, request.length > 1 ? request[1] : 0, request.length > 2 ? request[2] : 0, (byte) (whole ? 0x06 : 0x15), 0};
        reply[4] = (byte) (reply[0] ^ reply[1] ^ reply[2] ^ reply[3]);
        return reply;
    }

    @Override
    public synchronized String toString() {
        return "SICP panel state " + state + ", told " + told;
    }
}
