/*
 * Runs one of three jobs for a BaseVideoMedia, picked by mode: 0 forces a tick on the UI thread if
 * the video has not started, 1 forces one if no tick is pending, and any other mode calls
 * createVideoView. Both checks do nothing while a tick is pending or the player is null, and their
 * log lines carry no media description.
 */
package app.media;

import uk.org.galrivio.log.Log2;

public final class VideoExpiryCheck implements Runnable {
    public final int mode;
    public final BaseVideoMedia media;

    public VideoExpiryCheck(final BaseVideoMedia media, final int mode) {
        this.mode = mode;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Created but never started?
                if (!media.videoStarted && !media.tickPending && media.player != null) {
                    Log2.setTag("XFA:VideoMedia").error("StartedCheck. We should have started by now, force expiring.");
                    media.player.runOnUiThread(media.tickRunnable);
                }
            } break;

            case 1: {
                // After expiry and failed to do its tick?
                if (!media.tickPending && media.player != null) {
                    Log2.setTag("XFA:VideoMedia").error("PlayingCheck. We should have expired by now, force expiring.");
                    media.player.runOnUiThread(media.tickRunnable);
                }
            } break;

            default:
                media.createVideoView();
                break;
        }
    }
}
