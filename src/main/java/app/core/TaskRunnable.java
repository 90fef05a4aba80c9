package app.core;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.p1_2;
import androidx.core.widget.AutoScrollHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.viewpager.widget.ViewPager;

import app.events.ViewRemovedEvent;
import loader.Loader;
import app.media.HtmlPackageWidget;
import app.media.MediaWidget;
import app.media.PooledExoVideoMedia;
import report.ErrorReport;
import tasks.TaskQueue;
import uk.org.galrivio.log.CompositeLogger;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.xmds.XmdsReporter;
import org.zeromq.ZContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.WeakHashMap;
import de.greenrobot.event.EventBus;

/**
 * Dispatches on taskId and casts target to the type that case expects, so a mismatched pair throws
 * ClassCastException when run.
 */
public final class TaskRunnable implements Runnable {
    public final int taskId;
    public final Object target;

    /**
     * The taskId selects the case in run(), and an id with no case falls to the default, which
     * treats target as an HtmlPackageWidget.
     */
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
                // A non-positive refresh interval falls back to 60000 ms, e.g. an interval of 0
                // schedules the first refresh one minute later.
                handler.postDelayed(player.refreshRunnable, (long)((refreshIntervalMs > 0) ? refreshIntervalMs : 60000));
                break;
            }
            case 1: {
                try {
                    ComponentActivity.e((ComponentActivity)this.target);
                }
                catch (IllegalStateException ex) {
                    // Only this exact message is swallowed, and any other IllegalStateException is
                    // rethrown.
                    if (!TextUtils.equals((CharSequence)ex.getMessage(), (CharSequence)"Can not perform this action after onSaveInstanceState")) {
                        throw ex;
                    }
                }
                catch (NullPointerException npe) {
                    // Only this exact message is swallowed, and any other NullPointerException is
                    // rethrown.
                    if (!TextUtils.equals((CharSequence)npe.getMessage(), (CharSequence)"Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw npe;
                    }
                }
                break;
            }
            case 2: {
                final p1_2 listView = (p1_2)this.target;
                listView.r = null;
                listView.drawableStateChanged();
                break;
            }
            case 15: {
                try {
					Object mTimerLock = ((MediaWidget) target).timerLock;
					synchronized (mTimerLock) {
						Log2.setTag("XFA:Media").verbose("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", ((MediaWidget) target).describe(), SystemClock.uptimeMillis(), ((MediaWidget) target).tickPending);
						// A tick that arrives before expireTime, or after expiry has already
						// started, does nothing, so an early or duplicate tick never expires the
						// widget twice.
						if (((MediaWidget) target).transitionActive || SystemClock.uptimeMillis() < ((MediaWidget) target).expireTime) {
							Log2.setTag("XFA:Media").verbose("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", ((MediaWidget) target).describe(), ((MediaWidget) target).transitionActive);
						} else {
							if (!((MediaWidget) target).hidden) {
								Log2.setTag("XFA:Media").verbose("durationElapsed: not a sync follower, expire normally.");
							} else if (!((MediaWidget) target).timedOut) {
								final Date startDate = PlayerApplication.startDate;
								Log2.setTag("XFA:Media").verbose("durationElapsed: %s, delaying expiry by %s", ((MediaWidget) target).describe(), 3000L);
								((MediaWidget) target).timedOut = true;
								((MediaWidget) target).handler.postDelayed(((MediaWidget) target).tickRunnable, 3000L);
								return;
							} else {
								Log2.setTag("XFA:Media").verbose("durationElapsed: %s, force expiry", ((MediaWidget) target).describe());
							}
							((MediaWidget) target).transitionActive = true;
							((MediaWidget) target).tickPending = true;
							// A parent widget advances to its next child, otherwise the region
							// expires, and with neither the widget stops itself.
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
					Log2.setTag("XFA:Media").error("durationElapsed: %s. Exception expiring, e: %s", new Object[]{((MediaWidget) target).describe(), e.getMessage()});
					// If expiring throws, the widget's view is pulled from the scene container so
					// it does not stay on screen, and ViewRemovedEvent is posted whether or not a
					// view was removed.
					try {
						if (((MediaWidget) target).region != null && ((MediaWidget) target).scene != null && ((MediaWidget) target).getView() != null) {
							Log2.setTag("Scene").verbose("durationElapsed: removing view on NPE.");
							final Scene scene = ((MediaWidget) target).scene;
							final String viewTag = ((MediaWidget) target).getViewTag();
							final View view = ((MediaWidget) target).getView();
							view.setTag(viewTag);
							((AbsoluteLayout) scene.container).removeView(view);
						}
						EventBus.getDefault().post(new ViewRemovedEvent());
					} catch (Exception recoverError) {
						MediaWidget mediaWidget = (MediaWidget) target;
						Log2.setTag("XFA:Media").error("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", mediaWidget.describe(), e.getMessage());
					}
				}
                break;
            }
            case 3: {
                final ActionMenuView menuView = ((Toolbar)this.target).c;
                if (menuView != null) {
                    final ActionMenuPresenter presenter = menuView.z;
                    if (presenter != null) {
                        presenter.l();
                    }
                    break;
                }
                break;
            }
            case 4: {
                final AutoScrollHelper autoScrollHelper = (AutoScrollHelper)this.target;
                if (autoScrollHelper.u) {
                    final boolean needsReset = autoScrollHelper.s;
                    final androidx.core.widget.a_2 scroller = autoScrollHelper.c;
                    // The first run after a start resets the scroller's timing: start and
                    // last-delta times are set to now, g is set to -1 and h is set to 0.5.
                    if (needsReset) {
                        autoScrollHelper.s = false;
                        final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.e = currentAnimationTimeMillis;
                        scroller.g = -1L;
                        scroller.f = currentAnimationTimeMillis;
                        scroller.h = 0.5f;
                    }
                    // Scrolling stops once g is set and more than i ms have passed since it.
                    if (scroller.g > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.g + scroller.i) {
                        autoScrollHelper.u = false;
                    }
                    else {
                        if (!autoScrollHelper.e()) {
                            autoScrollHelper.u = false;
                            break;
                        }
                        // An ACTION_CANCEL (action 3) is sent once so the target view abandons its
                        // own gesture handling.
                        if (autoScrollHelper.t) {
                            autoScrollHelper.t = false;
                            final long uptimeMillis = SystemClock.uptimeMillis();
                            final MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            autoScrollHelper.f.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        // f stays 0 only if the scroller was never started.
                        if (scroller.f == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        final long currentTime = AnimationUtils.currentAnimationTimeMillis();
                        final float value = scroller.a(currentTime);
                        final long elapsed = currentTime - scroller.f;
                        scroller.f = currentTime;
                        // Delta is elapsed * (4v - 4v²) * d, e.g. elapsed 16 ms, v 0.5 and d 2
                        // give 16 * 1.0 * 2 = 32 px.
                        autoScrollHelper.w.scrollListBy((int)(elapsed * (value * 4.0f + -4.0f * value * value) * scroller.d));
                        final WeakHashMap viewCompatMap = a0.p0_2.a;
                        // The task reposts itself each animation frame until one of the checks
                        // above clears u.
                        autoScrollHelper.f.postOnAnimation(this);
                    }
                    break;
                }
                break;
            }
            case 5: {
                Object pendingData;
                // The pending value is read and replaced by k_3 under one lock, so a concurrent
                // post cannot slip in between the read and the reset.
                synchronized (((LiveData)this.target).a_3) {
                    pendingData = ((LiveData)this.target).f;
                    ((LiveData)this.target).f = LiveData.k_3;
                }
                final LiveData liveData = (LiveData)this.target;
                LiveData.a("setValue");
                // The version is bumped before observers are dispatched.
                liveData.g++;
                liveData.e = pendingData;
                liveData.c(null);
                break;
            }
            case 6: {
                final SyncPublisherService syncPublisherService = (SyncPublisherService)this.target;
                try {
                    // The publish thread gets 500 ms to stop on its own before the ZMQ context is
                    // closed.
                    syncPublisherService.publishThread.requestStop();
                    Thread.sleep(500L);
                    final ZContext zmqContext = syncPublisherService.zmqContext;
                    if (zmqContext != null) {
                        zmqContext.close();
                    }
                    // Threads still alive are interrupted and then joined, which blocks the caller
                    // until they end.
                    if (syncPublisherService.publishThread.isAlive()) {
                        try {
                            syncPublisherService.publishThread.interrupt();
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
                    // Failures while stopping are only logged, so the task never throws.
                    Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + ex.getClass() + "/" + ex.getMessage());
                }
                break;
            }
            case 7: {
                ((g0.b_2)this.target).q(0);
                break;
            }
            case 8: {
                final androidx.drawerlayout.widget.b_2 dragCallback = (androidx.drawerlayout.widget.b_2)this.target;
                final int mEdgeSize = dragCallback.i.o;
                final int gravity = dragCallback.h;
                // Gravity 3 is the left edge and 5 is the right edge.
                final boolean leftEdge = gravity == 3;
                final DrawerLayout drawerLayout = dragCallback.k;
                View drawer;
                int left;
                if (leftEdge) {
                    drawer = drawerLayout.d(3);
                    // The drawer is placed to peek mEdgeSize px, e.g. a 300 px left drawer with a
                    // 20 px edge sits at left -280, and a right drawer in a 1080 px layout sits at
                    // left 1060.
                    left = (drawer != null ? -drawer.getWidth() : 0) + mEdgeSize;
                }
                else {
                    drawer = drawerLayout.d(5);
                    left = drawerLayout.getWidth() - mEdgeSize;
                }
                // The drawer only peeks if it is hidden further than the peek position and g
                // reports 0 for it.
                if (drawer != null && ((leftEdge && drawer.getLeft() < left) || (!leftEdge && drawer.getLeft() > left)) && drawerLayout.g(drawer) == 0) {
                    final DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)drawer.getLayoutParams();
                    dragCallback.i.s(drawer, left, drawer.getTop());
                    layoutParams.c = true;
                    drawerLayout.invalidate();
                    final View otherDrawer = drawerLayout.d(gravity == 3 ? 5 : 3);
                    if (otherDrawer != null) {
                        drawerLayout.b(otherDrawer);
                    }
                    // The flag w makes the cancel event go to the children only once.
                    if (!drawerLayout.w) {
                        final long uptimeMillis2 = SystemClock.uptimeMillis();
                        final MotionEvent cancelEvent = MotionEvent.obtain(uptimeMillis2, uptimeMillis2, 3, 0.0f, 0.0f, 0);
                        for (int childCount = drawerLayout.getChildCount(), j = 0; j < childCount; ++j) {
                            drawerLayout.getChildAt(j).dispatchTouchEvent(cancelEvent);
                        }
                        cancelEvent.recycle();
                        drawerLayout.w = true;
                    }
                    break;
                }
                break;
            }
            case 9: {
                ((ViewPager)this.target).setScrollState(0);
                break;
            }
            case 10: {
                final TaskQueue taskQueue = (TaskQueue)this.target;
                synchronized (taskQueue) {
                    // Without an executor, or with maxAttempts 0, the timeout tick is ignored.
                    if (taskQueue.executor != null && taskQueue.maxAttempts != 0) {
                        int result;
                        // Result -2 means no retries were left, and -1 means the attempt count ran
                        // out.
                        if (!taskQueue.hasRetriesLeft()) {
                            taskQueue.name.toUpperCase(Locale.ENGLISH);
                            result = -2;
                        }
                        else {
                            // Post-increment: with maxAttempts 3, ticks seeing attemptCount 0, 1
                            // and 2 return early, and the fourth ends the queue with result -1.
                            if (taskQueue.attemptCount++ < taskQueue.maxAttempts) {
                                return;
                            }
                            taskQueue.name.toUpperCase(Locale.ENGLISH);
                            result = -1;
                        }
                        // Any pending request is finished with the result before its state is
                        // cleared and the executor shut down, all while holding the queue's
                        // monitor.
                        if (taskQueue.pendingRequest != null) {
                            taskQueue.finish(taskQueue.pendingRequest, result, taskQueue.pendingData, taskQueue.pendingExtras);
                        }
                        taskQueue.pendingRequest = null;
                        taskQueue.pendingData = null;
                        taskQueue.pendingExtras = null;
                        taskQueue.timedOut = true;
                        taskQueue.running = false;
                        taskQueue.executor.shutdown();
                        taskQueue.executor = null;
                        taskQueue.cleanup();
                    }
                }
                break;
            }
            case 11: {
                synchronized (((TaskQueue)this.target).lock) {
                    // The check repeats every 1000 ms until activeCount reaches 0, and then the
                    // queue is released and its thread quit; quitSafely still runs messages that
                    // are already due.
                    if (((TaskQueue)this.target).activeCount > 0) {
                        ((TaskQueue)this.target).handler.postDelayed((Runnable)this, 1000L);
                    }
                    else {
                        ((TaskQueue)this.target).release();
                        ((TaskQueue)this.target).handlerThread.quitSafely();
                    }
                }
                break;
            }
            case 12: {
                ((Loader)this.target).load();
                break;
            }
            case 13: {
                final Object pending = ((k4.g)this.target).d_2;
                break;
            }
            case 14: {
                final PooledExoVideoMedia pooledExoVideoMedia = (PooledExoVideoMedia)this.target;
                try {
                    final v0.o_2 player = pooledExoVideoMedia.getPlayer();
                    // Only a live, unreleased player that is on screen is checked.
                    if (player != null && pooledExoVideoMedia.poolClaim != null && pooledExoVideoMedia.videoStarted) {
                        final v0.b0_2 playerImpl = (v0.b0_2)player;
                        final long pos = playerImpl.k();
                        final boolean playing = ((a5.a_2)player).b();
                        final long lastPosition = pooledExoVideoMedia.lastPosition;
                        // the position has not moved since the previous check
                        final boolean stalled = lastPosition >= 0L && pos == lastPosition;
                        Log2.setTag("ExoVideoPooledMedia").verbose("StallCheck: %s. playing=%s, playWhenReady=%s, state=%s, pos=%s, rendered=%s", pooledExoVideoMedia.describe(), playing, playerImpl.p(), playerImpl.q(), pos, pooledExoVideoMedia.sizeApplied);
                        if (stalled || !playing) {
                            Log2.setTag("ExoVideoPooledMedia").error("StallCheck: %s. On screen but not advancing - playing=%s, state=%s, pos=%s.", pooledExoVideoMedia.describe(), playing, playerImpl.q(), pos);
                        }
                        // The position is saved for comparison on the next check.
                        pooledExoVideoMedia.lastPosition = pos;
                    }
                }
                catch (final Exception ex) {
                    final CompositeLogger tag = Log2.setTag("ExoVideoPooledMedia");
                    final Object[] array = new Object[2];
                    array[0] = pooledExoVideoMedia.describe();
                    array[1] = ex.getMessage();
                    tag.debug("StallCheck: %s, %s", array);
                }
                break;
            }
            default: {
                final HtmlPackageWidget htmlPackageWidget = (HtmlPackageWidget)this.target;
                // The directory name uses the fileId option and falls back to mediaId.
                final File packageDir = new File(FileStorage.getLibraryPath(htmlPackageWidget.player.getApplicationContext()) + File.separator
                        + "package_" + htmlPackageWidget.options.getOption("fileId", htmlPackageWidget.mediaId));
                final File archive = FileStorage.getFile(htmlPackageWidget.player.getApplicationContext(), htmlPackageWidget.storedAs);
                // Extraction runs only if the package directory is missing, and an existing
                // directory is reused as is.
                if (!packageDir.exists() || !packageDir.isDirectory()) {
                    try {
                        FileStorage.unzip(archive, packageDir);
                    }
                    catch (IOException e) {
                        XmdsReporter.submit(new ErrorReport(htmlPackageWidget.player.getApplicationContext(), 1, "XFA:PackagedHtml",
                                "preLoad: Unable to extract PackagedHtml archive: " + e.getMessage()), true);
                        // A failed extraction is reported and the widget is marked not ready, but
                        // the steps below still run.
                        htmlPackageWidget.setReady(false);
                    }
                }
                // extracting is cleared even after a failure, so a requested prepare then runs on
                // the UI thread.
                htmlPackageWidget.extracting = false;
                if (htmlPackageWidget.preparePending) {
                    htmlPackageWidget.player.runOnUiThread(htmlPackageWidget.prepareRunnable);
                }
                break;
            }
        }
	}

    // Always runs task 13, whatever id is passed.
    public TaskRunnable(final k4.g source, final int unusedTaskId) {
        this.taskId = 13;
        this.target = source;
    }
}
