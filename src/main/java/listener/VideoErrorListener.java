/*
 * Handles a playback error for one BaseVideoMedia. It marks preparation as failed and maps the
 * what and extra codes to readable text and a fault code, then logs them. It may register an
 * expiring fault for the video's uri and lets the media report its errors. If the widget had
 * started, it schedules the widget's tick for one second later.
 */
package listener;

import android.media.MediaPlayer;

import app.media.BaseVideoMedia;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Error listener of the VideoView variant of BaseVideoMedia. The error is recorded, a fault is
 * kept for the uri when blacklisting is on, and a started widget ticks one second later.
 */
public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final BaseVideoMedia media;
    public final int variant;

    public VideoErrorListener(BaseVideoMedia media, int variant) {
        this.media = media;
        this.variant = variant;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BaseVideoMedia media = this.media;
        // This is set before anything that can throw, so the media sees the failure even if the
        // rest of the handler fails.
        media.prepareFailed = true;
        try {
            // Only a server death gets its own text; every other what value is "Unknown Error".
            String whatText = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? "Media Server Died" : "Unknown Error";
            String extraText;
            // This is the default fault code; only the unsupported case changes it.
            int faultCode = 2001;
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    extraText = "I/O Error";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraText = "Malformed Video";
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    extraText = "Not valid for progressive playback";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraText = "Timed out preparing";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraText = "Unsupported Codec or Container";
                    // The device cannot decode it: counted with the other decoder failures.
                    faultCode = 2002;
                    PlayerApplication.decoderFailures.incrementAndGet();
                    break;
                default:
                    // Codes not listed above are shown as the raw number.
                    extraText = "Device Dependent Error Code " + extra;
                    break;
            }

            Log2.setTag("XFA:VideoMedia").error("onError: Cannot display video: %s, Uri=%s. What=%s. Extra=%s",
                    media.describe(), media.videoUri, whatText, extraText);

            // A server death never adds a fault. Otherwise a fault is added only when
            // blacklistVideo is on and videoUri is set. It is keyed on the "uri" option and given
            // 300 as its expiry.
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && PlayerSettings.blacklistVideo && media.videoUri != null) {
                FaultManager.addExpiringFault(media.options.get("uri"), faultCode, 300,
                        "Unsupported Video. Error: " + whatText + ", Detail: " + extraText + ".");
            }

            media.reportErrors();
            if (media.started) {
                // The handler is made sure to exist before the tick is posted on it, 1000 ms
                // later.
                media.ensureHandler();
                media.handler.postDelayed(media.tickRunnable, 1000L);
            }
        } catch (Exception e) {
            // An exception here is only logged, and the error still counts as handled.
            Log2.setTag("XFA:VideoMedia").debug("onError: %s, Exception in onError: %s", media.describe(), e.getMessage());
        }
        // Handled here, so the completion listener is not called for this error.
        return true;
    }
}
