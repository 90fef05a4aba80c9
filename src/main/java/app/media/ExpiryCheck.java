/*
 * Runs one of three jobs for a VideoMedia, picked by mode: 0 forces a tick when the video never
 * started, 1 forces a tick when none is pending after expiry, and any other mode creates the
 * media's view. Forced ticks go to the UI thread and are skipped while tickPending is set or the
 * player is null.
 */
package app.media;

import uk.org.galrivio.log.Log2;

public final class ExpiryCheck implements Runnable {
    public final int mode;
    public final VideoMedia media;

    public ExpiryCheck(final VideoMedia media, final int mode) {
        this.mode = mode;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Created but never started?
                if (!media.videoStarted && !media.tickPending && media.player != null) {
                    Log2.setTag("XFA:AminoVideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.tickRunnable);
                }
            } break;

            case 1: {
                // After expiry and failed to do its tick?
                if (!media.tickPending && media.player != null) {
                    Log2.setTag("XFA:AminoVideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", media.describe());
                    media.player.runOnUiThread(media.tickRunnable);
                }
            } break;

            default:
                media.createView();
                break;
        }
    }
}
