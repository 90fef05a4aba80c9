/*
 * Runs one of five jobs picked by a task id on a target object cast to the type that job expects:
 * finishing a delayed player startup, expiring a media widget whose duration has run out, shutting
 * down a sync publisher's threads and ZeroMQ context, checking a pooled video for stalled
 * playback, or extracting an HTML package archive. The id and target are fixed at construction,
 * and a target of the wrong type makes the cast throw ClassCastException. Any id other than 0, 6,
 * 14 and 15 takes the package-extraction path.
 */
package app.core;

import androidx.media3.common.BasePlayer;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.events.ViewRemovedEvent;
import app.media.HtmlPackageWidget;
import app.media.MediaWidget;
import app.media.PooledExoVideoMedia;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.xmds.XmdsReporter;
import org.zeromq.ZContext;

import java.io.File;
import java.io.IOException;
import de.greenrobot.event.EventBus;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; only 0, 6, 14 and 15 have their own cases, and every other value
     * runs package extraction.
     */
    public final int taskId;
    /**
     * Object the chosen branch casts and works on, so its runtime type must match taskId.
     */
    public final Object target;

    public TaskRunnable(final Object target, final int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
	public final void run() {
        final int taskId = this.taskId;
        switch (taskId) {
            case 0: {
                final Player player = (Player)this.target;
                player.startupDelayed = true;
                player.setUiVisibility(false, false);
                PlayerApplication.notifyStarted();
                final Handler handler = player.handler;
                final int refreshIntervalMs = player.refreshIntervalMs;
                // A non-positive refresh interval falls back to 60000 ms, so with
                // refreshIntervalMs of 0 the refresh runnable first runs after one minute.
                handler.postDelayed(player.refreshRunnable, (long)((refreshIntervalMs > 0) ? refreshIntervalMs : 60000));
                break;
            }
            case 15: {
                try {
					Object mTimerLock = ((MediaWidget) target).timerLock;
					// Reading and setting the expiry flags under the timer lock keeps this check
					// consistent with any other code synchronizing on the same lock object.
					synchronized (mTimerLock) {
						Log2.setTag("XFA:Media").verbose("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", ((MediaWidget) target).describe(), SystemClock.uptimeMillis(), ((MediaWidget) target).tickPending);
						// The call is ignored if a transition has already begun or the expiry time
						// is still ahead; with expireTime 10000 and an uptime of 9990 it came
						// early and does nothing.
						if (((MediaWidget) target).transitionActive || SystemClock.uptimeMillis() < ((MediaWidget) target).expireTime) {
							Log2.setTag("XFA:Media").verbose("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", ((MediaWidget) target).describe(), ((MediaWidget) target).transitionActive);
						} else {
							// A visible widget expires at once; a hidden one gets one 3000 ms
							// grace period. On the first call timedOut is false, so it is set,
							// tickRunnable is reposted and the method returns; the next call finds
							// it true and forces expiry.
							if (!((MediaWidget) target).hidden) {
								Log2.setTag("XFA:Media").verbose("durationElapsed: not a sync follower, expire normally.");
							} else if (!((MediaWidget) target).timedOut) {
								Log2.setTag("XFA:Media").verbose("durationElapsed: %s, delaying expiry by %s", ((MediaWidget) target).describe(), 3000L);
								((MediaWidget) target).timedOut = true;
								((MediaWidget) target).handler.postDelayed(((MediaWidget) target).tickRunnable, 3000L);
								return;
							} else {
								Log2.setTag("XFA:Media").verbose("durationElapsed: %s, force expiry", ((MediaWidget) target).describe());
							}
							((MediaWidget) target).transitionActive = true;
							((MediaWidget) target).tickPending = true;
							// transitionActive is already set here, so any later elapsed call
							// takes the skip branch above. Expiry goes to the parent so it
							// advances to its next child, otherwise to the region, otherwise the
							// widget stops itself.
							MediaWidget parentWidget = ((MediaWidget) target).parentWidget;
							if (parentWidget != null) {
								MediaWidget.advanceChild(parentWidget);
							} else if (((MediaWidget) target).region != null) {
								((MediaWidget) target).region.expire();
							} else {
								Log2.setTag("XFA:Media").wtf("durationElapsed: %s. region is null?", ((MediaWidget) target).describe());
								((MediaWidget) target).stop();
							}
						}
					}
				} catch (Exception e) {
					// On failure the view is pulled straight out of the scene container, so the
					// screen does not keep a widget whose expiry broke.
					Log2.setTag("XFA:Media").error("durationElapsed: %s. Exception expiring, e: %s", new Object[]{((MediaWidget) target).describe(), e.getMessage()});
					try {
						if (((MediaWidget) target).region != null && ((MediaWidget) target).scene != null && ((MediaWidget) target).getView() != null) {
							Log2.setTag("Scene").verbose("durationElapsed: removing view on NPE.");
							final SceneLayout scene = ((MediaWidget) target).scene;
							final String viewTag = ((MediaWidget) target).getViewTag();
							final View view = ((MediaWidget) target).getView();
							view.setTag(viewTag);
							((AbsoluteLayout) scene.container).removeView(view);
						}
						// Posted even when region, scene or view was null and nothing was removed,
						// so listeners always hear of the removal attempt.
						EventBus.getDefault().post(new ViewRemovedEvent());
					} catch (Exception recoverError) {
						MediaWidget mediaWidget = (MediaWidget) target;
						// Logs the message of the original expiry exception, not that of the
						// recovery failure.
						Log2.setTag("XFA:Media").error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", mediaWidget.describe(), e.getMessage());
					}
				}
                break;
            }
            case 6: {
                final SyncPublisherService syncPublisherService = (SyncPublisherService)this.target;
                try {
                    // Shutdown order: ask the publish thread to stop, give it 500 ms, close the
                    // context, then interrupt and join whichever thread is still alive.
                    syncPublisherService.publishThread.requestStop();
                    Thread.sleep(500L);
                    final ZContext zmqContext = syncPublisherService.zmqContext;
                    if (zmqContext != null) {
                        zmqContext.close();
                    }
                    if (syncPublisherService.publishThread.isAlive()) {
                        try {
                            syncPublisherService.publishThread.interrupt();
                            // join has no timeout, so this blocks until the thread ends; an
                            // InterruptedException is swallowed and the relay thread is still
                            // handled.
                            syncPublisherService.publishThread.join();
                        }
                        catch (InterruptedException ignored) {}
                    }
                    if (syncPublisherService.relayThread.isAlive()) {
                        try {
                            syncPublisherService.relayThread.interrupt();
                            syncPublisherService.relayThread.join();
                        }
                        catch (InterruptedException ignored) {}
                    }
                }
                catch (final Exception ex) {
                    // Any other exception skips the remaining steps, so a failure in requestStop
                    // leaves the context open and the threads unjoined.
                    Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + ex.getClass() + "/" + ex.getMessage());
                }
                break;
            }
            case 14: {
                final PooledExoVideoMedia pooledExoVideoMedia = (PooledExoVideoMedia)this.target;
                try {
                    final ExoPlayer player = pooledExoVideoMedia.getPlayer();
                    // The check runs only for a started video that holds a pool claim and has a
                    // player.
                    if (player != null && pooledExoVideoMedia.poolClaim != null && pooledExoVideoMedia.videoStarted) {
                        final ExoPlayerImpl playerImpl = (ExoPlayerImpl)player;
                        final long pos = playerImpl.getCurrentPosition();
                        final boolean playing = ((BasePlayer)player).isPlaying();
                        // A negative lastPosition means no earlier sample, so the first check
                        // cannot report a stall.
                        final long lastPosition = pooledExoVideoMedia.lastPosition;
                        // the position has not moved since the previous check
                        final boolean stalled = lastPosition >= 0L && pos == lastPosition;
                        Log2.setTag("ExoVideoPooledMedia").verbose("StallCheck: %s. playing=%s, playWhenReady=%s, state=%s, pos=%s, rendered=%s", pooledExoVideoMedia.describe(), playing, playerImpl.getPlayWhenReady(), playerImpl.getPlaybackState(), pos, pooledExoVideoMedia.sizeApplied);
                        // With lastPosition 5000 and pos 5000 the video counts as stalled even
                        // while isPlaying is true.
                        if (stalled || !playing) {
                            Log2.setTag("ExoVideoPooledMedia").error("StallCheck: %s. On screen but not advancing - playing=%s, state=%s, pos=%s.", pooledExoVideoMedia.describe(), playing, playerImpl.getPlaybackState(), pos);
                        }
                        // Saved for comparison on the next check.
                        pooledExoVideoMedia.lastPosition = pos;
                    }
                }
                catch (final Exception ex) {
                    // Failures here are logged at debug level only and leave lastPosition
                    // unchanged.
                    Log2.setTag("ExoVideoPooledMedia").debug("StallCheck: %s, %s", pooledExoVideoMedia.describe(), ex.getMessage());
                }
                break;
            }
            default: {
                final HtmlPackageWidget htmlPackageWidget = (HtmlPackageWidget)this.target;
                // The package directory is package_ plus the fileId option, falling back to
                // mediaId, under the library path.
                final File packageDir = new File(FileStorage.getLibraryPath(htmlPackageWidget.player.getApplicationContext()) + File.separator
                        + "package_" + htmlPackageWidget.options.getOption("fileId", htmlPackageWidget.mediaId));
                final File archive = FileStorage.getFile(htmlPackageWidget.player.getApplicationContext(), htmlPackageWidget.storedAs);
                // Extraction runs only if that path is missing or not a directory, so an earlier
                // extraction is reused.
                if (!packageDir.exists() || !packageDir.isDirectory()) {
                    try {
                        FileStorage.unzip(archive, packageDir);
                    }
                    catch (IOException e) {
                        XmdsReporter.submit(new ErrorReport(htmlPackageWidget.player.getApplicationContext(), 1, "XFA:PackagedHtml",
                                "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                        // After a failed unzip the error is reported and the widget marked not
                        // ready, but extracting is still cleared below.
                        htmlPackageWidget.setReady(false);
                    }
                }
                htmlPackageWidget.extracting = false;
                // A prepare requested while extraction was running is carried out now on the UI
                // thread.
                if (htmlPackageWidget.preparePending) {
                    htmlPackageWidget.player.runOnUiThread(htmlPackageWidget.prepareRunnable);
                }
                break;
            }
        }
	}
}
