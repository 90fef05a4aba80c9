/*
 * Runs one lifecycle step of a media widget, chosen by taskId: stop, start, hand readiness over to
 * the UI thread, or mark ready. The start step calls start2(0). On failure it reports the error
 * and re-posts the widget's tick runnable after 500 ms. DispatchRunnable uses this step to start
 * an ad whose start was requested while it was preparing. Id 2 only posts id 3 onto the player's
 * UI thread, where the default case marks the media ready.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.quavalor.Utils;
import app.media.MediaWidget;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsReporter;

public final class MediaRunnable implements Runnable {
    public final int taskId;
    public final MediaWidget media;

    public MediaRunnable(MediaWidget media, int taskId) {
        this.taskId = taskId;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.media.stop();
                return;
            case 1:
                MediaWidget mediaWidget = this.media;
                mediaWidget.getClass();
                Log2.setTag("XFA:Media").debug("startWithDelay: %s, current tick: %s", mediaWidget.describe(), Long.valueOf(SystemClock.uptimeMillis()));
                try {
                    // A NullPointerException is only logged, with no report and no retry.
                    mediaWidget.start2(0);
                    return;
                } catch (NullPointerException ignored) {
                    Log.e("XFA:Media", "startWithDelay: NPE");
                    return;
                } catch (Exception e) {
                    // Other exceptions go to XmdsReporter when a player activity exists, otherwise
                    // only to the log; in both cases the tick is then rescheduled.
                    Activity activity = mediaWidget.player;
                    if (activity != null) {
                        XmdsReporter.report(new ErrorReport(activity.getApplicationContext(), 2, "XFA:Media", Utils.appendExceptionMessage(e, new StringBuilder("startWithDelay: Exception starting media: "))), true);
                    } else {
                        Log.e("XFA:Media", "startWithDelay: Player unavailable: " + e.getMessage());
                    }
                    TaskRunnable taskRunnable = mediaWidget.tickRunnable;
                    if (taskRunnable != null) {
                        Handler handler = mediaWidget.handler;
                        if (handler != null) {
                            // Retries through the widget's tick after 500 ms; if either the tick
                            // runnable or the handler is null, nothing is rescheduled.
                            handler.postDelayed(taskRunnable, 500L);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 2:
                MediaWidget mediaWidget2 = this.media;
                Activity activity2 = mediaWidget2.player;
                if (activity2 != null) {
                    // If the player is null the ready step is dropped rather than run on the
                    // current thread.
                    activity2.runOnUiThread(new MediaRunnable(mediaWidget2, 3));
                    return;
                }
                return;
            default:
                this.media.setReady();
                return;
        }
    }
}
