/*
 * Runs one of several unrelated jobs against a target object, chosen by taskId. Each case casts
 * target to the type it needs, so a caller must pair each id with the matching target type. The
 * jobs are: posting an event, pruning orphan views from a scene, refreshing an info dialog and
 * tearing down a layout. Others switch from the config screen to the player, finish an activity,
 * quit a thread, check a websocket, time out a screenshot, restart an HTML package, prepare an ad
 * or initialise a web view. Every case returns, so none falls through.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;


import java.util.Iterator;

import okhttp3.WebSocket;


import exceptions.LayoutException;
import app.media.AdMedia;
import app.media.HtmlPackageWidget;
import app.media.MediaWidget;
import app.media.WebViewWidget;
import app.parsing.SharpDisplayControl;
import uk.org.galrivio.adspace.Creative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmr.XmrSubscriberService;
import de.greenrobot.event.EventBus;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run; any id without its own case goes to the default, which treats
     * target as a WebViewWidget.
     */
    public final int taskId;
    /**
     * Cast in run to the type the chosen case expects, so a mismatched pairing fails with
     * ClassCastException when the task runs, not when it is built.
     */
    public final Object target;

    public DispatchRunnable(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only set in the websocket-check case, where it is read under the service lock so the
        // socket can be closed after the lock is released.
        WebSocket webSocket = null;
        switch (this.taskId) {
            case 0:
                // Posts target itself, not a wrapper, to the default EventBus, so subscribers
                // receive it by its own type.
                EventBus.getDefault().post(this.target);
                return;
            case 1:
                SceneLayout layoutHost = (SceneLayout) this.target;
                // getClass() on a null target throws NullPointerException here, before any work
                // starts; the other cases that call it work the same way.
                layoutHost.getClass();
                Log2.setTag("XFA:Scene").debug("clearOrphans");
                // A child's tag is the key checked by isOrphan; an untagged child is left alone.
                for (int i = 0; i < ((AbsoluteLayout) layoutHost.container).getChildCount(); i++) {
                    View child = ((AbsoluteLayout) layoutHost.container).getChildAt(i);
                    if (child.getTag() == null) continue;
                    String tag = child.getTag().toString();
                    // isOrphan decides from the tag alone, and the loop bound re-reads the child
                    // count on each pass, so it follows the shrinking count as orphans are
                    // removed.
                    if (layoutHost.isOrphan(tag)) {
                        Log2.setTag("XFA:Scene").info("clearOrphans: %s", tag);
                        ((AbsoluteLayout) layoutHost.container).removeView(child);
                        // the next child has moved into this index
                        i--;
                    }
                }
                return;
            case 2:
                InfoScreenDialog infoScreenDialog = (InfoScreenDialog) this.target;
                infoScreenDialog.getClass();
                // A NullPointerException, for example from a null info, ends the refresh silently,
                // so the info text may already be set when the error text fails.
                try {
                    TextView infoTextView = infoScreenDialog.infoTextView;
                    if (infoTextView != null) {
                        infoTextView.setText(infoScreenDialog.info.getInfoText());
                    }
                    TextView errorTextView = infoScreenDialog.errorTextView;
                    if (errorTextView != null) {
                        errorTextView.setText(infoScreenDialog.info.getErrorText());
                        return;
                    }
                    return;
                } catch (NullPointerException ignored) {
                    return;
                }
            case 3:
                Layout layout = (Layout) this.target;
                layout.getClass();
                Log2.setTag("XFA:Layout").debug("destroy: %s, in main thread.", layout.describe());
                // Each region is stopped in its own try, so one failing region is logged and the
                // rest are still stopped before the list is cleared.
                if (layout.regions != null) {
                    Iterator<LayoutRegion> regionIterator = layout.regions.iterator();
                    while (regionIterator.hasNext()) {
                        LayoutRegion region = regionIterator.next();
                        try {
                            region.stop();
                        } catch (Exception e) {
                            Log2.setTag("XFA:Layout").error("destroy: Exception stopping region %s, e = %s", region.name, e.getMessage());
                        }
                    }
                    layout.regions.clear();
                } else {
                    Log2.setTag("XFA:Layout").debug("destroy: %s. Regions null, this is odd.", layout.describe());
                }
                // The drawer is stopped apart from the regions; its failure is only logged and
                // teardown continues.
                try {
                    LayoutRegion drawer = layout.drawer;
                    if (drawer != null) {
                        drawer.stop();
                    }
                } catch (Exception e) {
                    Log2.setTag("XFA:Layout").error("destroy: Error clearing drawer, e = %s", e.getMessage());
                }
                // References are dropped only after the regions and the drawer have been stopped,
                // so those stop calls still see a fully populated layout.
                layout.setStopping(false);
                layout.regions = null;
                layout.drawer = null;
                layout.player = null;
                layout.size = null;
                layout.fileName = null;
                layout.backgroundColor = null;
                layout.backgroundImage = null;
                // destroyed is written under layout.lock, so threads that read it while holding
                // the same lock see the update.
                synchronized (layout.lock) {
                    layout.destroyed = true;
                }
                Log2.setTag("XFA:Layout").debug("destroy: %s, completed.", layout.describe());
                return;
            // Requires the manager's store to be the ConfigActivity. It launches Player with
            // CLEAR_TOP and SINGLE_TOP, so an existing Player in the task is reused and activities
            // above it are removed, then the config screen is closed.
            case 11:
                CriteriaManager criteriaManager = (CriteriaManager) this.target;
                criteriaManager.getClass();
                ConfigActivity configActivity = (ConfigActivity) criteriaManager.store;
                Intent intent = new Intent(configActivity, Player.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                configActivity.startActivity(intent);
                configActivity.finish();
                return;
            case 12:
                int none = LicenceCheckActivity.NONE;
                // A null target makes finish throw NullPointerException, which is swallowed so the
                // task just ends.
                try {
                    ((LicenceCheckActivity) this.target).finish();
                    return;
                } catch (NullPointerException ignored) {
                    return;
                }
            case 13:
                ((HandlerThread) this.target).quit();
                return;
            // The decision is made while holding the service lock, and a timed-out socket is
            // closed only after that lock is released.
            case 14:
                XmrSubscriberService xmrSubscriberService = (XmrSubscriberService) this.target;
                xmrSubscriberService.getClass();
                try {
                    boolean timedOut = false;
                    synchronized (xmrSubscriberService.lock) {
                        // elapsedRealtime keeps counting through deep sleep, so time spent asleep
                        // counts toward both the timeout and the reconnect delay.
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int state = xmrSubscriberService.state;
                        // State 3 needs no action. In state 2 the attempt times out once 60000 ms
                        // have passed since connectStartedAt: started at 10000 and now 70000 gives
                        // 60000, which is enough. Any other state calls connect, under the lock,
                        // once the clock reaches nextReconnectAt.
                        if (state != 3) {
                            if (state == 2) {
                                webSocket = xmrSubscriberService.webSocket;
                                if (elapsedRealtime - xmrSubscriberService.connectStartedAt >= 60000) {
                                    timedOut = true;
                                }
                            } else if (elapsedRealtime >= xmrSubscriberService.nextReconnectAt) {
                                xmrSubscriberService.connect();
                            }
                        }
                    }
                    if (timedOut) {
                        Log.e("XmrSubService", "checkWebSocket: connection attempt timed out");
                        xmrSubscriberService.closeWebSocket(webSocket, "Connection attempt timed out");
                        return;
                    }
                    return;
                } catch (Exception e) {
                    Log.e("XmrSubService", "checkWebSocket: " + String.valueOf(e.getClass()) + "/" + e.getMessage());
                    return;
                }
            case 20:
                // compareAndSet clears the flag only if a capture is still marked in flight, so
                // the warning is logged at most once, and not at all if the callback already
                // cleared it.
                if (((SharpDisplayControl) this.target).captureInFlight.compareAndSet(true, false)) {
                    Log2.setTag("Sharp").warning("takeScreenshot: no callback after %sms", Long.valueOf(15000L));
                    return;
                }
                return;
            case 23:
                HtmlPackageWidget htmlPackageWidget = (HtmlPackageWidget) this.target;
                // Restarts the package from 0 only while the widget is active; any failure is
                // dropped.
                if (htmlPackageWidget.isActive()) {
                    try {
                        htmlPackageWidget.begin(0);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    return;
                }
            case 24:
                // Requests a creative for partnerId and builds native-ad media from it, falling
                // back to a spacer on LayoutException.
                AdMedia adMedia = (AdMedia) this.target;
                adMedia.getClass();
                try {
                    try {
                        // When no creative is available, a LayoutException is thrown and a 2 s
                        // spacer is used instead.
                        Creative creative = adMedia.player.displayManager.getAdspaceManager().getProvider().requestCreative(adMedia.partnerId, 0, 0, true);
                        adMedia.media = MediaWidget.createNativeAd(adMedia.player, adMedia.scene, adMedia.region, creative);
                    } catch (LayoutException ignored) {
                        Log2.setTag("XFA:SSP").error("prepareAd: %s, no ad available, creating spacer", adMedia.describe());
                        adMedia.media = MediaWidget.createSpacer(adMedia.player, adMedia.scene, adMedia.region, adMedia.mediaId);
                    }
                    // Whichever media was built is marked expired and ready before preparing is
                    // cleared, so a start posted below finds it already ready.
                    adMedia.media.markExpired();
                    adMedia.media.setReady();
                    // If a start was requested while preparing, it is made now on the UI thread,
                    // where start2 copies the times from the media that actually started.
                    adMedia.preparing = false;
                    if (adMedia.startRequested) {
                        adMedia.player.runOnUiThread(new MediaRunnable(adMedia, 1));
                    }
                } catch (Exception e) {
                    Log2.setTag("XFA:SSP").error("prepareAd: %s, e = %s", adMedia.describe(), e.getMessage());
                }
                // Cleared again here so preparing is false even when building the media threw.
                adMedia.preparing = false;
                return;
            default:
                ((WebViewWidget) this.target).initialiseWebView();
                return;
        }
    }
}
