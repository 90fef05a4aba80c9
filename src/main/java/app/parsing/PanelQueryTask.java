package app.parsing;

import java.util.concurrent.Callable;

import app.panel.SharpReply;
import uk.org.galrivio.log.Log2;

/**
 * Drives {@link java.util.concurrent.Callable} for the query operations on the {@link SharpPanelClient}.
 */
public final class PanelQueryTask implements Callable
{
    public final int mode;
    public final SharpPanelClient commands;
    public final int code;

    /**
     * Binds a panel command to the client it runs against.
     *
     * @param commands the panel the call runs against.
     * @param code     the command code sent to the panel.
     * @param mode     the kind of operation to run.
     */
    public PanelQueryTask(SharpPanelClient commands, int code, int mode)
    {
        this.mode = mode;
        this.commands = commands;
        this.code = code;
    }

    @Override
    public Object call()
    {
        final SharpPanelClient commands = this.commands;
        final int code = this.code;
        // Mode 0 sends a power state, mode 1 reads a numeric setting, and any other mode reads
        // text.
        switch (mode) {
            case 0:
                // An unavailable panel gives FALSE rather than null.
                if (!commands.ensureAvailable()) return Boolean.FALSE;

                // Success is read off the echoed command code in the reply.
                final byte[] response = commands.exchangeFrame(SharpProtocol.buildFrame((byte) 65, "C203D6".concat(SharpProtocol.formatHex4(code))));
                final String result = SharpProtocol.extractPayload(response, (byte) 66);
                // Accepted only when the payload has at least 12 digits, starts "00C2" and echoes
                // "03D6" at digits 4 to 8.
                final boolean accepted = (result != null && result.length() >= 12 && result.startsWith("00C2") && "03D6".equals(result.substring(4, 8)));
                Log2.setTag("SharpControl").debug("setPower: state %d, accepted = %s", code, accepted);
                return accepted;

            case 1:
                // break falls through to the final return of null.
                if (!commands.ensureAvailable()) break;
                final byte[] response2 = commands.exchangeFrame(SharpProtocol.buildFrame((byte) 67, SharpProtocol.formatHex4(code)));
                SharpReply reply = SharpProtocol.parseReply(response2, code);
                // Any non-zero status, or an unparsed reply, gives null.
                return ((reply != null) && (reply.status == 0)) ? reply.value : null;

            default:
                if (!commands.ensureAvailable()) break;

                final byte[] response3 = commands.exchangeFrame(SharpProtocol.buildFrame((byte) 65, SharpProtocol.formatHex4(code)));
                final String hex = SharpProtocol.extractPayload(response3, (byte) 66);
                // At least 6 digits are needed: the 4-digit prefix plus one character.
                if (hex == null || hex.length() < 6) break;

                // The characters start four hex digits in, two hex digits each, up to the first zero.
                final StringBuilder name = new StringBuilder();
                // A trailing odd digit is ignored, and an unparseable or zero pair ends the name.
                for (int i = 4; i + 1 < hex.length(); i += 2) {
                    final Integer value = SharpProtocol.parseHex(hex.substring(i, i + 2));
                    if ((value == null) || (value == 0)) break;
                    name.append((char) value.intValue());
                }
                // An empty name is reported as null.
                return (name.length() == 0) ? null : name.toString();
        }
        return null;
    }
}
