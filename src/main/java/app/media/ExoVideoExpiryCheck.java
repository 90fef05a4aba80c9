/*
 * Runs one of several delayed checks for a BaseVideoMedia, chosen by kind. Kinds 1 and 0 force
 * expiry by running tickRunnable on the UI thread when no tick is pending, kind 0 only if the
 * video never started. Any other kind creates the view.
 */
package app.media;

import uk.org.galrivio.log.Log2;

/**
 * Scheduled checks for BaseVideoMedia
 */
public final class ExoVideoExpiryCheck implements Runnable {
    public final BaseVideoMedia media;
    /**
     * This value picks the branch in run(); any value other than 0 or 1 falls to default.
     */
    public final int kind;

    public ExoVideoExpiryCheck(BaseVideoMedia video, int kind) {
        this.kind = kind;
        media = video;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                media.createExoView();
                break;
            case 1: {
                BaseVideoMedia video = media;
                if (!video.tickPending && video.player != null) {
                    Log2.setTag("XFA:ExoVideoMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", video.describe());
                    video.player.runOnUiThread(video.tickRunnable);
                }
                break;
            }

            case 0: {
                BaseVideoMedia video = media;
                // The video was due to start but has not, so force expiry
                if (!video.videoStarted && !video.tickPending && video.player != null) {
                    Log2.setTag("XFA:ExoVideoMedia").error("StartedCheck: %s. We should have started by now, force expiring.", video.describe());
                    video.player.runOnUiThread(video.tickRunnable);
                }

                break;
            }
        }
    }
}
