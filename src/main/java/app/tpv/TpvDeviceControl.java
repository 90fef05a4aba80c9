package app.tpv;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.TypedPredicate;
import app.device.GenericDevice;
import app.device.LoopbackSocketClient;

import sicp.SicpCommand;
import sicp.SicpFrames;

import uk.org.galrivio.log.Log2;

/**
 * Device control for Philips (TPV) panels: screen power and mute go to the panel's SICP server on
 * the loopback address, port 5000. A command the panel does not acknowledge falls back to the
 * generic behaviour. Commands run one at a time on a background thread.
 */
public final class TpvDeviceControl extends GenericDevice {
    private static final String TAG = "TpvDeviceControl";

    public final LoopbackSocketClient client = new LoopbackSocketClient(5000);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TpvDeviceControl(Context context) {
        super(context);
    }

    /**
     * Sends the command's frame and returns true when the panel acknowledged it.
     */
    public boolean send(SicpCommand command) {
        boolean acknowledged = SicpFrames.isAcknowledged(client.send(SicpFrames.frameFor(command), new TypedPredicate(1)));
        if (!acknowledged) {
            Log2.setTag(TAG).warn("send: %s was not acknowledged", command);
        }
        return acknowledged;
    }

    @Override
    public void screenOn() {
        executor.execute(() -> {
            if (!send(SicpCommand.SICP_COMMAND_SET_POWERSTATE_SCREEN_ON)) {
                super.screenOn();
            }
        });
    }

    @Override
    public void screenOff() {
        executor.execute(() -> {
            if (!send(SicpCommand.SICP_COMMAND_SET_POWERSTATE_SCREEN_OFF)) {
                super.screenOff();
            }
        });
    }

    @Override
    public void setMute(boolean mute) {
        executor.execute(() -> send(mute ? SicpCommand.SICP_COMMAND_SET_MUTE_ON : SicpCommand.SICP_COMMAND_SET_MUTE_OFF));
    }

    @Override
    public void destroy() {
        executor.shutdown();
        super.destroy();
    }
}
