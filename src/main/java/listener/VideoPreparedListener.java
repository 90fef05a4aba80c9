/*
 * Handles the player's prepared callback by writing into the shared BaseVideoMedia in a fixed
 * order. First come the guards on isExpired2 and the prepared flag, then the duration, the mute
 * option and the layout bounds are stored, and only after that is prepared set and playback
 * possibly started. A missing view or any other failure ends in the single catch, which logs it
 * and posts media.tickRunnable on media.handler one second later.
 */
package listener;

import android.media.MediaPlayer;
import android.view.View;

import app.core.Region;
import app.media.BaseVideoMedia;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Prepared listener of the VideoView variant of BaseVideoMedia. It records the video length,
 * applies mute, works out the on-screen bounds from the scale type and alignment, and starts
 * playback when the widget has started or nothing was pre-created.
 */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final BaseVideoMedia media;
    public final int variant;

    public VideoPreparedListener(BaseVideoMedia media, int variant) {
        this.media = media;
        this.variant = variant;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        BaseVideoMedia media = this.media;
        try {
            Log2.setTag("XFA:VideoMedia").verbose("onPrepared: %s", media.describe());
            if (!media.isExpired2()) {
                return;
            }
            // Once prepared is true, a repeated callback returns here, so the stored bounds and
            // duration are never overwritten and the video is not started a second time.
            if (media.prepared) {
                Log2.setTag("XFA:VideoMedia").debug("onPrepared: %s, prepare has already run", media.describe());
                return;
            }
            View view = media.getView();
            if (view == null) {
                // Throwing routes a missing view into the catch, so prepared stays false and the
                // one-second tickRunnable post happens.
                throw new Exception("VideoView is null");
            }

            media.videoDuration = mp.getDuration();
            if (media.options.getOr("mute", "0").equals("1")) {
                mp.setVolume(0, 0);
            }

            int width = media.width;
            int height = media.height;
            int top = media.top;
            int left = media.left;
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            // With aspect scaling, the video is fitted inside the region on its limiting side and
            // the other side is shrunk. For example, a 2000x1000 video in a 1000x1000 region gives
            // 2.0 > 1.0, so height = 1000 / 2 = 500, and valign "middle" adds 250 to top. A zero
            // video size skips fitting and keeps the full region.
            if (media.options.getOr("scaleType", "aspect").equals("aspect") && videoWidth > 0 && videoHeight > 0) {
                float aspectRatio = (float) videoWidth / (float) videoHeight;
                if (aspectRatio > (float) media.width / (float) media.height) {
                    height = Math.round(media.width / aspectRatio);
                    String valign = media.options.getOr("valign", "middle");
                    if (valign.equals("middle")) {
                        top += Math.round((media.height - height) / 2.0f);
                    } else if (valign.equals("bottom")) {
                        // Any other valign, such as "top", leaves top unchanged. The align branch
                        // below treats values other than "center" and "right" the same way.
                        top += media.height - height;
                    }
                } else {
                    width = Math.round(aspectRatio * media.height);
                    String align = media.options.getOr("align", "center");
                    if (align.equals("center")) {
                        left += Math.round((media.width - width) / 2.0f);
                    } else if (align.equals("right")) {
                        left += media.width - width;
                    }
                }
            }
            // Region takes top and left before width and height. Without aspect scaling, these are
            // media's own bounds unchanged.
            media.layoutBounds = new Region(top, left, width, height);
            media.prepared = true;
            Log2.setTag("XFA:VideoMedia").verbose("onPrepared: %s, prepare finished with dimensions [%s]",
                    media.describe(), media.layoutBounds.describe());

            // Playback starts here only when there is no decoder budget or the widget has already
            // started. Otherwise only the duration and bounds are recorded.
            if (!PlayerSettings.hasDecoderBudget(media.player.getApplicationContext()) || media.started) {
                media.startVideoAfterDelay(view);
            }
        } catch (Exception e) {
            Log2.setTag("XFA:VideoMedia").debug("onPrepared: %s, e: %s", media.describe(), e.getMessage());
            if (media.player != null && media.handler != null) {
                media.handler.postDelayed(media.tickRunnable, 1000L);
            }
        }
    }
}
