package sicp;

import app.validation.ValidityChecker;

/**
 * SICP frames, one per SicpCommand ordinal, in the protocol's layout: message size (every byte
 * of the frame), monitor id, group, command, data, and a last byte for the checksum, the XOR of
 * every byte before it. The panel answers with a frame whose command byte is ACK (0x06), NACK
 * (0x15) or NAV (0x18).
 *
 * The command and data bytes are not in this project: they come from the panel's SICP document
 * and must be checked against it. Monitor id 1 and group 0 address the panel the player runs on.
 */
public abstract class SicpFrames {
    private static final int MONITOR_ID = 0x01;
    private static final int GROUP = 0x00;

    private static final int LED_CONTROL_SET = 0xF3;
    private static final int MUTE_SET = 0x47;
    private static final int POWER_STATE_SET = 0x18;
    private static final int POWER_STATE_GET = 0x19;
    private static final int BACKLIGHT_SET = 0x70;
    private static final int VOLUME_GET = 0x45;

    public static final int ACK = 0x06;

    public static final byte[] frameForOrdinal0 = frame(LED_CONTROL_SET, 0x01);
    public static final byte[] frameForOrdinal1 = frame(LED_CONTROL_SET, 0x00);
    public static final byte[] frameForOrdinal2 = frame(LED_CONTROL_SET, 0x02);
    public static final byte[] frameForOrdinal3 = frame(LED_CONTROL_SET, 0x04);
    public static final byte[] frameForOrdinal4 = frame(LED_CONTROL_SET, 0x03);
    public static final byte[] frameForOrdinal5 = frame(LED_CONTROL_SET, 0x05);
    public static final byte[] frameForOrdinal6 = frame(MUTE_SET, 0x01);
    public static final byte[] frameForOrdinal7 = frame(MUTE_SET, 0x00);
    public static final byte[] frameForOrdinal8 = frame(POWER_STATE_SET, 0x02);
    public static final byte[] frameForOrdinal9 = frame(POWER_STATE_SET, 0x01);
    public static final byte[] frameForOrdinal10 = frame(BACKLIGHT_SET, 0x00);
    public static final byte[] frameForOrdinal11 = frame(BACKLIGHT_SET, 0x01);
    public static final byte[] frameForOrdinal12 = frame(POWER_STATE_GET);
    public static final byte[] frameForOrdinal13 = frame(VOLUME_GET);

    /**
     * A copy of the frame for the command, ready to send.
     */
    public static byte[] frameFor(SicpCommand command) {
        switch (command) {
            case SICP_COMMAND_SET_LED_CONTROL_ENABLE: return frameForOrdinal0.clone();
            case SICP_COMMAND_SET_LED_CONTROL_DISABLE: return frameForOrdinal1.clone();
            case SICP_COMMAND_SET_LED_CONTROL_RED: return frameForOrdinal2.clone();
            case SICP_COMMAND_SET_LED_CONTROL_BLUE: return frameForOrdinal3.clone();
            case SICP_COMMAND_SET_LED_CONTROL_GREEN: return frameForOrdinal4.clone();
            case SICP_COMMAND_SET_LED_CONTROL_WHITE: return frameForOrdinal5.clone();
            case SICP_COMMAND_SET_MUTE_ON: return frameForOrdinal6.clone();
            case SICP_COMMAND_SET_MUTE_OFF: return frameForOrdinal7.clone();
            case SICP_COMMAND_SET_POWERSTATE_SCREEN_ON: return frameForOrdinal8.clone();
            case SICP_COMMAND_SET_POWERSTATE_SCREEN_OFF: return frameForOrdinal9.clone();
            case SICP_COMMAND_SET_BACKLIGHT_OFF: return frameForOrdinal10.clone();
            case SICP_COMMAND_SET_BACKLIGHT_ON: return frameForOrdinal11.clone();
            case SICP_COMMAND_GET_POWERSTATE: return frameForOrdinal12.clone();
            default: return frameForOrdinal13.clone();
        }
    }

    /**
     * Builds a frame around the command and its data. The checksum byte is filled in here too, so
     * a frame is ready to send as it stands.
     */
    public static byte[] frame(int... commandAndData) {
        byte[] frame = new byte[commandAndData.length + 4];
        frame[0] = (byte) frame.length;
        frame[1] = (byte) MONITOR_ID;
        frame[2] = (byte) GROUP;
        for (int i = 0; i < commandAndData.length; i++) {
            frame[3 + i] = (byte) commandAndData[i];
        }
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    /**
     * XOR of every byte but the last, which is the checksum slot.
     */
    public static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    /**
     * True when the reply is one whole, checksum-valid frame whose command byte is ACK. A null
     * or empty reply, a NACK or a NAV gives false.
     */
    public static boolean isAcknowledged(byte[] reply) {
        return ValidityChecker.isValid(reply) && (reply[3] & 0xFF) == ACK;
    }
}
