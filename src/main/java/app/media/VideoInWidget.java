package app.media;

import android.content.Context;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.device.DeviceUtils;
import uk.org.galrivio.log.Log2;

/**
 * Kind 0: video-in on a display that switches its own input source (DeviceUtils.isSharpDevice).
 * While it plays the panel shows the sourceId input (default "hdmi1"); on stop it goes back to the
 * player's own input. Kind 1: a spacer that shows nothing for its duration.
 */
public final class VideoInWidget extends MediaWidget {
    /**
     * The panel's name for the built-in player input.
     */
    public static final String PLAYER_INPUT = "mediaplayer";

    /**
     * One thread for all switches, so a stop and the next start reach the panel in order.
     */
    public static final ExecutorService switcher = Executors.newSingleThreadExecutor();

    public final int kind;
    public String sourceId;
    public boolean switched = false;

    public VideoInWidget(int kind) {
        this.kind = kind;
    }

    @Override
    public void markExpired() {
        expired = true;
        if (kind == 0) {
            sourceId = options.getOr("sourceId", "hdmi1");
        }
        setExpired(true);
    }

    @Override
    public boolean hasContent() {
        return isExpired2();
    }

    @Override
    public void start2(int offset) {
        if (kind == 0 && player != null) {
            Log2.setTag("XFA:VideoIn").verbose("start: %s, input %s", describe(), sourceId);
            switchInput(player.getApplicationContext(), sourceId);
            switched = true;
        }
        super.start2(offset);
    }

    @Override
    public void stop() {
        if (kind == 0 && switched && player != null) {
            Log2.setTag("XFA:VideoIn").verbose("stop: %s, back to the player input", describe());
            switchInput(player.getApplicationContext(), PLAYER_INPUT);
            switched = false;
        }
        super.stop();
    }

    /**
     * The panel is driven over its control channel, which waits for an answer, so the switch runs
     * off the UI thread.
     */
    public static void switchInput(final Context context, final String input) {
        switcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DeviceUtils.getDeviceControl(context).setScreenInputSource(input);
                } catch (Exception e) {
                    Log2.setTag("XFA:VideoIn").error("switchInput: %s, e = %s", input, e.getMessage());
                }
            }
        });
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public boolean hasView() {
        return false;
    }
}
