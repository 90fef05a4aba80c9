/*
 * Reacts to a MediaPlayer reaching its end, in one of two ways chosen by mode. For audio it asks
 * the AudioMedia to run its tick on the UI thread; for video it either loops the clip from the
 * start or, when duration is 0, ticks the media, and any failure is sent as an error report.
 */
package app.media;

import android.media.MediaPlayer;

import report.ErrorReport;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsReporter;

import app.quavalor.Utils;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    /**
     * 0 means the media is an AudioMedia; any other value treats it as a BaseVideoMedia, and the
     * cast below throws if the media is of the other type.
     */
    public final int mode;
    public final MediaWidget media;

    public CompletionListener(final MediaWidget media, final int mode) {
        this.mode = mode;
        this.media = media;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        switch (mode) {
            case 0: {
                // Log this
                AudioMedia media = (AudioMedia)this.media;
                Log2.setTag("XFA:Audio").verbose("onCompletionListener: %s, end detected.", media.describe());

                // Trigger the media's tick.
                try {
                    media.player.runOnUiThread(media.tickRunnable);
                } catch (Exception e) {
                    Log2.setTag("XFA:Audio").debug("onCompletionListener: %s, Exception in onCompletion: %s", media.describe(), e.getMessage());
                }
            } break;

            default: {
                BaseVideoMedia media = (BaseVideoMedia)this.media;
                try {
                    // Looping needs both a positive duration and loop=1; a video with loop=1 but
                    // duration 0 takes the tick branch instead, and one with a positive duration
                    // and no loop does nothing here.
                    if (media.duration > 0 && media.options.getOptionOrDefault("loop", "0").equals("1")) {
                        // Make sure we are playing
                        if (!mp.isPlaying()) {
                            // Are we muted?
                            String muted = media.options.getOptionOrDefault("mute", "0");
                            if (muted.equals("1")) {
                                mp.setVolume(0, 0);
                            }

                            mp.start();
                        }

                        // Loop media without gap
                        mp.seekTo(0);
                    } else if (media.duration == 0) {
                        // Same as error listener - tick this media very soon.
                        media.player.runOnUiThread(media.tickRunnable);
                    }
                } catch (Exception e) {
                    // Log the exception - we went wrong!
                    String finalMessage = Utils.appendExceptionMessage(e, new StringBuilder("Exception in onCompletion: "));
                    XmdsReporter.sendReport(new ErrorReport(media.player.getApplicationContext(), 2, "XFA:VideoMedia", finalMessage), true);
                }
            } break;
        }
    }
}
