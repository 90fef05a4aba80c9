package app.parsing;

import app.panel.SharpReply;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Framing and parsing logic for the Sharp display control protocol.
 *
 * Frame: SOH '0' 'A' '0' CMD LEN(2 hex) STX data ETX CHK CR
 * CHK is the XOR of every byte after SOH through ETX inclusive. LEN is always two
 * more than the data length.
 */
public abstract class SharpProtocol {
    private static final byte SOH = 0x01;

    /** Input source codes by name. */
    public static final Map SOURCES;

    static {
        // Insertion order is kept, and the published map cannot be changed.
        Map sources = new LinkedHashMap<>();
        sources.put("vga", 1);
        sources.put("dvi", 3);
        sources.put("displayport", 15);
        sources.put("displayport2", 16);
        sources.put("hdmi1", 17);
        sources.put("hdmi2", 18);
        sources.put("hdmi3", 19);
        sources.put("mediaplayer", 135);
        SOURCES = Collections.unmodifiableMap(sources);
    }

    /** Builds a complete frame around already hex encoded data. */
    public static byte[] buildFrame(byte cmd, String dataPart) {
        byte[] data = dataPart.getBytes(StandardCharsets.US_ASCII);
        // For example, "00100032" is 8 bytes, so LEN is 10, written "0A". Two digits only cover
        // data up to 253 bytes.
        byte[] len = String.format("%02X", data.length + 2)
            .getBytes(StandardCharsets.US_ASCII);

        // 11 framing bytes: SOH, '0', 'A', '0', CMD, two LEN digits, STX, ETX, CHK and CR.
        byte[] frame = new byte[data.length + 11];
        int pos = 0;
        frame[pos++] = SOH;
        frame[pos++] = '0';
        frame[pos++] = 'A';
        frame[pos++] = '0';
        frame[pos++] = cmd;
        frame[pos++] = len[0];
        frame[pos++] = len[1];
        frame[pos++] = 0x02;
        for (byte b : data) frame[pos++] = b;
        frame[pos++] = 0x03;
        frame[pos++] = 0;
        frame[pos]   = 0x0D;
        // Despite its name this is the checksum slot just before CR. It still holds 0 during the
        // loop, so the XOR covers bytes 1 through the real ETX.
        int etx = pos - 1;
        byte chk = 0;
        for (int i = 1; i <= etx; i++) chk ^= frame[i];
        frame[etx] = chk;
        return frame;
    }

    /**
     * Locates a complete, checksum-valid frame inside a buffer that may contain
     * leading or trailing bytes.
     *
     * @return {SOH index, STX index, ETX index} or null
     */
    public static int[] findFrame(byte[] buf) {
        if (buf == null) return null;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] != SOH) continue;

            int stx = -1;
            // The STX search starts at this SOH. If no STX or ETX follows, or CR would lie past
            // the end, the search stops instead of trying a later SOH.
            for (int k = Math.max(i, 0); k < buf.length; k++) if (buf[k] == 0x02) { stx = k; break; }
            if (stx < 0) return null;

            int etx = -1;
            for (int k = Math.max(stx, 0); k < buf.length; k++) if (buf[k] == 0x03) { etx = k; break; }
            if (etx < 0) return null;
            if (etx + 2 >= buf.length) return null;
            // A wrong byte in the CR position moves on to the next SOH candidate.
            if (buf[etx + 2] != 0x0D) continue;

            byte chk = buf[etx + 1];
            byte sum = 0;
            // The same range buildFrame sums: from after SOH through ETX.
            for (int k = i + 1; k <= etx; k++) sum ^= buf[k];
            if (chk != sum) continue;

            return new int[]{i, stx, etx};
        }
        return null;
    }

    /** Uppercase, four digit hexadecimal without the 0x prefix. */
    public static String formatHex4(int code) {
        // Masked to 16 bits: -1 gives "FFFF" and 0x12345 gives "2345".
        return String.format("%04X", code & 0xFFFF);
    }

    /** Hexadecimal without prefix to integer, or null when it is not valid hex. */
    public static Integer parseHex(String s) {
        try {
            return Integer.parseInt(s.trim(), 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses a reply to a read (command 'D') or a write (command 'F') and returns it only
     * when it names the expected target. The data is laid out as
     *
     *   status(2) target(4) two characters that are not evaluated, max(4) current(4)
     */
    public static SharpReply parseReply(byte[] response, int expectedTarget) {
        String data = extractPayload(response, (byte) 'D', (byte) 'F');
        if (data == null || data.length() < 16) return null;

        Integer status = parseHex(data.substring(0, 2));
        Integer target = parseHex(data.substring(2, 6));
        // Characters 6 and 7 are skipped.
        Integer max    = parseHex(data.substring(8, 12));
        Integer value  = parseHex(data.substring(12, 16));
        if (status == null || target == null || max == null || value == null) return null;

        // A reply naming another target is treated like no reply.
        if (target != expectedTarget) return null;
        return new SharpReply(status, max, value);
    }

    /**
     * Extracts the data section of a frame, but only when the response command is one of
     * the expected ones.
     */
    public static String extractPayload(byte[] response, byte... acceptedCommands) {
        int[] range = findFrame(response);
        if (range == null) return null;

        // The command byte sits four bytes after SOH.
        byte cmd = response[range[0] + 4];
        boolean ok = false;
        for (byte c : acceptedCommands) if (cmd == c) { ok = true; break; }
        if (!ok) return null;

        // Data lies strictly between STX and ETX. An empty data section gives "".
        return new String(response, range[1] + 1, range[2] - range[1] - 1,
            StandardCharsets.US_ASCII);
    }
}
