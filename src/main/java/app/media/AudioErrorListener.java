/*
 * Handles a MediaPlayer error for one AudioMedia: the what and extra codes become readable text,
 * are logged with the audio URI, may be recorded as an expiring fault against that URI, and then
 * the media's handler is asked to run its tick one second later. Any exception on that path is
 * sent as an error report instead, and both paths tell MediaPlayer the error was handled.
 */
package app.media;

import android.media.MediaPlayer;

import report.ErrorReport;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

import app.quavalor.Utils;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioMedia media;

    public AudioErrorListener(final AudioMedia media) {
        this.media = media;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            AudioMedia media = this.media;

            // Workout an error string for the what parameter
            String whatText;
            // Only MEDIA_ERROR_SERVER_DIED gets its own text; any other what value, whether
            // MEDIA_ERROR_UNKNOWN or a code not listed, lands on the shared default label and
            // reads Unknown Error.
            switch (what) {
                case android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    whatText = "Media Server Died";
                    break;

                default:
                case android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    whatText = "Unknown Error";
                    break;
            }

            // Workout an error string for the extra parameter
            String extraText;
            switch (extra) {
                case android.media.MediaPlayer.MEDIA_ERROR_IO:
                    extraText = "I/O Error";
                    break;

                case android.media.MediaPlayer.MEDIA_ERROR_MALFORMED:
                    extraText = "Malformed Video";
                    break;

                case android.media.MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    extraText = "Not valid for progressive playback";
                    break;

                case android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    extraText = "Timed out preparing";
                    break;

                case android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    extraText = "Unsupported Codec or Container";
                    break;

                // Unlisted extra codes keep their number, so an extra of -5 is logged as Device
                // Dependent Error Code -5.
                default:
                    extraText = "Device Dependent Error Code " + extra;
                    break;
            }

            Log2.setTag("XFA:Audio").debug("mOnErrorListener: %s", media.describe());
            Log2.setTag("XFA:Audio").error("Cannot play audio. Uri=%s. What=%s. Extra=%s", media.audioUri.toString(), whatText, extraText);

            // Create fault
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                // A dead media server is not blamed on the file; for other errors the fault, keyed
                // by the URI string, is added only while PlayerSettings.blacklistVideo is set.
                if (PlayerSettings.blacklistVideo) {
                    FaultManager.addExpiringFault(media.audioUri.toString(), 2001, 300, "Unsupported Audio. Error: " + whatText + ", Detail: " + extraText + ".");
                }
            }

            // Tick soon.
            media.handler.postDelayed(media.tickRunnable, 1000);
            // Returning true tells MediaPlayer the error was handled, so it does not go on to call
            // an OnCompletionListener.
            return true;
        } catch (Exception e) {
            // Log the exception - we went wrong!
            String finalMessage = Utils.appendExceptionMessage(e, new StringBuilder("Exception in onError: "));
            // The report goes through XmdsReporter and the method still returns true, so the
            // exception never leaves this callback.
            XmdsReporter.sendReport(new ErrorReport(this.media.player.getApplicationContext(), 2, "XFA:Audio", finalMessage), true);
            return true;
        }
    }
}
