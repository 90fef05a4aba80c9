/*
 * Runs one of four delayed actions against a pooled ExoPlayer video widget, chosen by the
 * validator number given at construction. The start, render and playing checks read the widget's
 * flags when they run. The start and playing checks can force expiry by posting the widget's
 * tickRunnable on the UI thread, and the start check can also evict the widget's pool entry. Any
 * other validator value creates the widget's video view instead.
 */
package app.media;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;

import uk.org.galrivio.log.Log2;

/**
 * Timed checks for a pooled ExoPlayer video: the start check (0), the render check (1),
 * the playing check (2); any other value creates the video view.
 */
public final class VideoMediaCheck implements Runnable {

    public final int validator;
    public final PooledExoVideoMedia media;

    public VideoMediaCheck(PooledExoVideoMedia media, int validator) {
        this.validator = validator;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (validator) {
            case 0:
                // Acts only if playback has not started, no tick is already pending, and a player
                // is available to post the tick on.
                if (!this.media.videoStarted) {
                    if (!this.media.tickPending && this.media.player != null) {
                        Log2.setTag("ExoVideoPooledMedia").error("StartedCheck: %s. We should have started by now, force expiring.", this.media.describe());
                        // Media that never prepared and still holds a pool claim evicts its entry.
                        // The claim field is nulled so it cannot be released twice.
                        if (!this.media.prepared && this.media.poolClaim != null) {
                            Log2.setTag("ExoVideoPooledMedia").error("StartedCheck: %s, never became ready - evicting the entry.", this.media.describe());

                            try {
                                // Failure to detach the listener is logged and ignored, so the
                                // scene removal and eviction below still happen.
                                ExoPlayer exoPlayer = this.media.getExoPlayer();
                                if (exoPlayer != null) {
                                    ((ExoPlayerImpl) exoPlayer).removeListener(this.media.playerListener);
                                }
                            } catch (Exception exception) {
                                Log2.setTag("ExoVideoPooledMedia").debug("evictEntryThatNeverBecameReady: %s, %s", this.media.describe(), exception.getMessage());
                            }

                            this.media.removeFromScene();
                            this.media.poolClaim.evict();
                            this.media.poolClaim = null;
                        }

                        this.media.player.runOnUiThread(this.media.tickRunnable);
                    }
                }
                return;

            case 1:
                // Only logs when playback has started but no size has been applied yet; this check
                // never expires the widget.
                if (!this.media.sizeApplied && this.media.videoStarted && !this.media.tickPending) {
                    Log2.setTag("ExoVideoPooledMedia").error("RenderCheck: %s. Playing with no frame on screen.", this.media.describe());
                }
                return;

            case 2: {
                MediaWidget widget = this.media;
                // Forces expiry when no tick is pending, regardless of whether playback started.
                if (!widget.tickPending && widget.player != null) {
                    Log2.setTag("ExoVideoPooledMedia").error("PlayingCheck: %s. We should have expired by now, force expiring.", widget.describe());
                    widget.player.runOnUiThread(widget.tickRunnable);
                }
                return;
            }

            default:
                this.media.createVideoView();
                return;
        }
    }
}
