package app.parsing;

import java.util.concurrent.Callable;

/** Drives {@link java.util.concurrent.Callable} for the read operations on the {@link SharpPanelClient}. */
public final class PanelReadTask implements Callable {

    public final int mode;
    public final SharpPanelClient commands;

    /**
     * Binds a panel read to the client it runs against.
     *
     * @param commands     the panel the call runs against.
     * @param mode         the kind of operation to run.
     */
    public PanelReadTask(SharpPanelClient commands, int mode)
    {
        this.mode = mode;
        this.commands = commands;
    }

    @Override
    public Object call() {
        final SharpPanelClient commands = this.commands;
        switch (this.mode) {
            case 0:
                // Mode 0 only reports whether the panel is available.
                return commands.ensureAvailable();

            default:
                if (!commands.ensureAvailable()) return null;

                final byte[] response = commands.exchangeFrame(SharpProtocol.buildFrame((byte) 65, "01D6"));
                final String value = SharpProtocol.extractPayload(response, (byte) 66);
                // Fewer than 16 hex digits, or no payload, gives null.
                if ((value == null) || (value.length() < 16)) return null;

                // The value is read from hex digits 12 to 16 of the reply.
                return SharpProtocol.parseHex(value.substring(12, 16));
        }
    }
}
