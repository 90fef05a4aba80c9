// Stand-in for a Sharp panel's control server on loopback port 7142 (part of a device, not rebuilt): keeps the settings and
// power mode the player writes and answers its reads from them, in the frames SharpProtocol parses.
package panel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Frames: SOH '0' 'A' '0' command, two hex digits of length, STX data ETX, XOR of the bytes from
 * after SOH through ETX, CR. 'C' reads a setting and 'E' writes one, answered 'D' and 'F' with
 * status, code, two spare digits, the maximum (the range is not known here, so the full four
 * digits) and the value; 'A' reads the power mode (01D6), sets it (C203D6 and the mode) or reads
 * a text (C216 serial, C217 model), answered 'B'.
 */
public class SharpPanel extends LoopbackPanel {
    /** The panel's own serial number and model. */
    public final String serial;
    public final String model;
    /** Settings by code as written, and the power mode (1 on, 2 standby, 3 suspend, 4 off). */
    public final Map<Integer, Integer> settings = new TreeMap<>();
    public int power = 1;

    public SharpPanel(String serial, String model) {
        this.serial = serial;
        this.model = model;
    }

    @Override
    protected boolean complete(byte[] request) {
        int n = request.length;
        return n >= 11 && request[n - 1] == 0x0D && request[n - 3] == 0x03;
    }

    @Override
    protected synchronized byte[] answer(byte[] request) {
        int n = request.length;
        byte sum = 0;
        for (int i = 1; i < n - 2; i++) {
            sum ^= request[i];
        }
        if (request[0] != 0x01 || sum != request[n - 2]) {
            return null;
        }
        String data = new String(request, 8, n - 11, StandardCharsets.US_ASCII);
        told.add((char) request[4] + " " + data);
        switch (request[4]) {
            case 'A':
                if (data.equals("01D6")) {
                    return frame('B', "00" + data + "00FFFF" + String.format("%04X", power));
                }
                if (data.startsWith("C203D6")) {
                    power = Integer.parseInt(data.substring(6), 16);
                    return frame('B', "00" + data);
                }
                String text = data.equals("C216") ? serial : data.equals("C217") ? model : "";
                StringBuilder hex = new StringBuilder(data);
                for (char c : text.toCharArray()) {
                    hex.append(String.format("%02X", (int) c));
                }
                return frame('B', hex + "00");
            case 'C':
                int value = settings.getOrDefault(Integer.parseInt(data, 16), 0);
                return frame('D', "00" + data + "00FFFF" + String.format("%04X", value));
            case 'E':
                settings.put(Integer.parseInt(data.substring(0, 4), 16), Integer.parseInt(data.substring(4), 16));
                return frame('F', "00" + data.substring(0, 4) + "00FFFF" + data.substring(4));
            default:
                return null;
        }
    }

    private static byte[] frame(char command, String data) {
        String text = "\u00010A0" + command + String.format("%02X", data.length() + 2) + "\u0002" + data + "\u0003";
        byte[] bytes = (text + "\u0000\r").getBytes(StandardCharsets.US_ASCII);
        for (int i = 1; i < text.length(); i++) {
            bytes[text.length()] ^= bytes[i];
        }
        return bytes;
    }

    @Override
    public synchronized String toString() {
        return "Sharp panel power " + power + ", settings " + settings + ", told " + told;
    }
}
