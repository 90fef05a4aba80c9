package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView;

import java.nio.MappedByteBuffer;
import java.util.Iterator;

import okhttp3.WebSocket;

import org.acra.ErrorReporter;

import app.acra.AcraProcess;
import app.acra.toast.AcraToastTask;
import app.device.DeviceUtils;
import app.exceptions.LayoutException;
import app.fontfiles.FontFileUtils;
import app.fontprovider.QuavalorHolder;
import app.fonts.FontResult;
import app.media.AdMedia;
import app.media.HtmlPackageWidget;
import app.media.MediaWidget;
import app.media.WebViewWidget;
import app.parsing.SharpDisplayControl;
import app.player.events.EventDispatcher;
import app.player.events.TypedEventDispatcher;
import app.playback.FocusSession;
import app.refcount.ReferenceCounter;
import app.session.SessionHolder;
import app.session.SessionTimer;
import app.tasks.TaskHolder;
import app.trace.TraceConfig;
import app.typeface.TypefaceLoader;
import app.util.Checks;
import mediacodec.CodecWatchdog;
import util.converter.AbstractConverter;
import uk.org.galrivio.adspace.Creative;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmr.XmrSubscriberService;
import de.greenrobot.event.EventBus;

/**
 * Runs one of many unrelated actions, chosen by taskId. The target must be the type that the
 * chosen case casts it to, or the cast throws ClassCastException. Any taskId without its own case
 * reloads a WebViewWidget.
 */
public final class DispatchRunnable implements Runnable {
    public final int taskId;
    public final Object target;

    public DispatchRunnable(Object target, int taskId) {
        this.taskId = taskId;
        this.target = target;
    }

    /**
     * Builds emoji metadata from a fetched font and hands it to the callback in loader.h. The same
     * callback gets either onEmojiLoaded or onFailure, and loader.b() runs after either one.
     */
    private final void loadEmojiFonts() {
        androidx.emoji2.text.r_2 loader = (androidx.emoji2.text.r_2) this.target;
        // If the callback was already cleared, nothing is fetched at all. The lock is released
        // before the fetch starts.
        synchronized (loader.d) {
            if (loader.h == null) {
                return;
            }
        }
        try {
            FontResult fontResult = loader.c();
            int statusCode = fontResult.statusCode;
            if (statusCode == 2) {
                synchronized (loader.d) {
                }
            }
            // Any non-zero status is thrown here so that the catch below reports it through
            // onFailure.
            if (statusCode != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + statusCode + ")");
            }
            androidx.emoji2.text.u_2 metadataRepo = null;
            int level = TraceConfig.level;
            // Each Trace section is closed in a finally block, so begin and end calls stay paired
            // even when building the typeface throws.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
            try {
                QuavalorHolder quavalorHolder = loader.c;
                Context context = loader.a;
                quavalorHolder.getClass();
                FontResult[] fontResults = {fontResult};
                Typeface typeface = TypefaceLoader.impl.createTypeface(context, fontResults, 0);
                MappedByteBuffer buffer = FontFileUtils.mapFile(loader.a, fontResult.uri);
                // A missing buffer or typeface becomes a thrown error, so the metadata constructor
                // never sees null.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                try {
                    metadataRepo = new androidx.emoji2.text.u_2(typeface, FontFileUtils.readMetadata(buffer));
                } finally {
                    int innerLevel = TraceConfig.level;
                    Trace.endSection();
                }
            } finally {
                int outerLevel = TraceConfig.level;
                Trace.endSection();
            }
            // loader.h is read again under the lock because it may have been cleared while the
            // font was loading. A null callback means the result is dropped.
            synchronized (loader.d) {
                AbstractConverter callback = loader.h;
                if (callback != null) {
                    callback.onEmojiLoaded(metadataRepo);
                }
            }
            loader.b();
        } catch (Throwable throwable) {
            synchronized (loader.d) {
                AbstractConverter callback = loader.h;
                if (callback != null) {
                    callback.onFailure(throwable);
                }
            }
            loader.b();
        }
    }

    @Override
    public final void run() {
        WebSocket webSocket = null;
        switch (this.taskId) {
            case 0:
                EventBus.getDefault().post(this.target);
                return;
            case 1:
                LayoutHost layoutHost = (LayoutHost) this.target;
                layoutHost.getClass();
                Log2.setTag("XFA:Scene").debug("clearOrphans");
                // Every child needs a tag, because its string form is the key checked by isOrphan.
                for (int i = 0; i < ((AbsoluteLayout) layoutHost.container).getChildCount(); i++) {
                    View child = ((AbsoluteLayout) layoutHost.container).getChildAt(i);
                    String tag = child.getTag().toString();
                    if (layoutHost.isOrphan(tag)) {
                        Log2.setTag("XFA:Scene").info("clearOrphans: %s", tag);
                        ((AbsoluteLayout) layoutHost.container).removeView(child);
                        // the next child has moved into this index
                        i--;
                    }
                }
                return;
            case 2:
                int defaultValue = InfoScreenDialog.DEFAULT_VALUE;
                InfoScreenDialog infoScreenDialog = (InfoScreenDialog) this.target;
                infoScreenDialog.getClass();
                // Either view may be null and is then skipped. A NullPointerException during the
                // update is swallowed, so the refresh just ends.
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
                if (layout.regions != null) {
                    // Each region is stopped in its own try block, so one failing region does not
                    // keep the others from stopping.
                    Iterator<Region> regionIterator = layout.regions.iterator();
                    while (regionIterator.hasNext()) {
                        Region region = regionIterator.next();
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
                try {
                    Region drawer = layout.drawer;
                    if (drawer != null) {
                        drawer.stop();
                    }
                } catch (Exception e) {
                    Log2.setTag("XFA:Layout").error("destroy: Error clearing drawer, e = %s", e.getMessage());
                }
                // Fields are nulled before the destroyed flag is set. Code that reads the flag
                // under layout.lock therefore sees it only after teardown has finished.
                layout.setStopping(false);
                layout.regions = null;
                layout.drawer = null;
                layout.player = null;
                layout.size = null;
                layout.fileName = null;
                layout.backgroundColor = null;
                layout.backgroundImage = null;
                synchronized (layout.lock) {
                    layout.destroyed = true;
                }
                Log2.setTag("XFA:Layout").debug("destroy: %s, completed.", layout.describe());
                return;
            case 4:
                ((ComponentActivity) this.target).invalidateOptionsMenu();
                return;
            case 5:
                androidx.activity.j_2 pending = (androidx.activity.j_2) this.target;
                // The field is cleared only after the runnable returns, so a runnable that throws
                // stays pending.
                Runnable runnable = pending.d;
                if (runnable != null) {
                    runnable.run();
                    pending.d = null;
                    return;
                }
                return;
            case 6:
                androidx.appcompat.app.h_2.b((androidx.appcompat.app.h_2) this.target);
                return;
            case 7:
                loadEmojiFonts();
                return;
            case 8:
                androidx.lifecycle.z_2 processOwner = (androidx.lifecycle.z_2) this.target;
                Checks.checkParameter("this$0", processOwner);
                int resumedCount = processOwner.d;
                androidx.lifecycle.s_2 registry = processOwner.j;
                // ON_STOP below needs f, which this branch sets whenever it sends ON_PAUSE.
                if (resumedCount == 0) {
                    processOwner.f = true;
                    registry.d(androidx.lifecycle.k_2.ON_PAUSE);
                }
                if (processOwner.c == 0 && processOwner.f) {
                    registry.d(androidx.lifecycle.k_2.ON_STOP);
                    processOwner.g = true;
                    return;
                }
                return;
            case 9:
                ((InputContentWrapper) this.target).update();
                return;
            case 10:
                CodecWatchdog codecWatchdog = (CodecWatchdog) this.target;
                // Once stopped, further calls change nothing. The nested lock on the same object
                // is reentrant, so it does not deadlock.
                synchronized (codecWatchdog.lock) {
                    if (!codecWatchdog.stopped) {
                        long remaining = codecWatchdog.pendingCount - 1;
                        codecWatchdog.pendingCount = remaining;
                        // Reaching exactly zero completes the watchdog. Going below zero records
                        // an IllegalStateException as pendingError instead of throwing. For
                        // example, a count of 1 becomes 0 and completes; a count of 0 becomes -1
                        // and records the error.
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException illegalStateException = new IllegalStateException();
                                synchronized (codecWatchdog.lock) {
                                    codecWatchdog.pendingError = illegalStateException;
                                }
                                return;
                            }
                            codecWatchdog.complete();
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 11:
                CriteriaManager criteriaManager = (CriteriaManager) this.target;
                criteriaManager.getClass();
                ConfigActivity configActivity = (ConfigActivity) criteriaManager.store;
                Intent intent = new Intent(configActivity, Player.class);
                // The activity finishes after the launch, so it is not left under Player.
                intent.addFlags(603979776);
                configActivity.startActivity(intent);
                configActivity.finish();
                return;
            case 12:
                int none = LicenceCheckActivity.NONE;
                try {
                    ((LicenceCheckActivity) this.target).finish();
                    ((LicenceCheckActivity) this.target).finish();
                    return;
                } catch (NullPointerException ignored) {
                    return;
                }
            case 13:
                ((HandlerThread) this.target).quit();
                return;
            case 14:
                XmrSubscriberService xmrSubscriberService = (XmrSubscriberService) this.target;
                int instanceCount = XmrSubscriberService.instanceCount;
                xmrSubscriberService.getClass();
                try {
                    boolean timedOut = false;
                    // The lock is held only to read the state and to call connect().
                    // closeWebSocket runs after the lock is released, on the socket captured here.
                    synchronized (xmrSubscriberService.lock) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int state = xmrSubscriberService.state;
                        if (state != 3) {
                            if (state == 2) {
                                webSocket = xmrSubscriberService.webSocket;
                                // elapsedRealtime is in milliseconds, so the limit is 60 s from
                                // connectStartedAt. In state 3 nothing is checked.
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
            case 15:
                ((TaskHolder) this.target).execute();
                return;
            case 16:
                AcraToastTask acraToastTask = (AcraToastTask) this.target;
                Checks.checkParameter("this$0", acraToastTask);
                // A Toast needs a Looper on the calling thread. Looper.loop() then blocks until
                // the looper quits, so this case must run on a thread of its own. Looper.prepare()
                // throws if the thread already has a looper.
                Looper.prepare();
                Xibo application = acraToastTask.application;
                try {
                    Toast.makeText(application, "Warning: Acra may behave differently with a debugger attached", 1).show();
                } catch (RuntimeException e) {
                    ErrorReporter reporter = AcraProcess.reporter;
                    DeviceUtils.logWarning("Could not send crash Toast", e);
                }
                Looper.loop();
                return;
            case 17:
                ReferenceCounter referenceCounter = (ReferenceCounter) this.target;
                // The new count is stored before it is checked. A negative count is left in place
                // and reported in the exception message. Only the step from 1 to 0 calls
                // onReleased.
                int count = referenceCounter.count - 1;
                referenceCounter.count = count;
                if (count <= 0) {
                    if (count < 0) {
                        throw new IllegalStateException(String.valueOf(referenceCounter.count));
                    }
                    referenceCounter.listener.onReleased();
                    return;
                }
                return;
            case 18:
                SphericalGLSurfaceView sphericalView = (SphericalGLSurfaceView) this.target;
                Surface surface = sphericalView.n;
                if (surface != null) {
                    // Every player is detached from the surface before the texture and the surface
                    // are released.
                    Iterator<FocusSession> sessions = sphericalView.c.iterator();
                    while (sessions.hasNext()) {
                        sessions.next().player.setVideoSurface(null);
                    }
                }
                SurfaceTexture surfaceTexture = sphericalView.m;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                if (surface != null) {
                    surface.release();
                }
                sphericalView.m = null;
                sphericalView.n = null;
                return;
            case 19:
                ((androidx.appcompat.widget.q0_2) this.target).getClass();
                return;
            case 20:
                // compareAndSet succeeds only while the flag is still true. The warning is
                // therefore logged at most once, and not at all if the flag was already cleared.
                if (((SharpDisplayControl) this.target).captureInFlight.compareAndSet(true, false)) {
                    Log2.setTag("Sharp").warning("takeScreenshot: no callback after %sms", Long.valueOf(15000L));
                    return;
                }
                return;
            case 21:
                EventDispatcher eventDispatcher = (EventDispatcher) this.target;
                // The event is sent before the listeners are released, so they still receive it.
                eventDispatcher.sendEvent(eventDispatcher.currentEventTime(), 1028, new TypedEventDispatcher(12));
                eventDispatcher.listeners.release();
                return;
            case 22:
                SessionTimer sessionTimer = (SessionTimer) this.target;
                // elapsed is reset only after the holder is marked expired.
                if (sessionTimer.elapsed >= 300000) {
                    ((SessionHolder) sessionTimer.owner.target).expired = true;
                    sessionTimer.elapsed = 0;
                    return;
                }
                return;
            case 23:
                HtmlPackageWidget htmlPackageWidget = (HtmlPackageWidget) this.target;
                // Inactive widgets are skipped. Failures from begin() are swallowed.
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
                    // These steps apply to the ad and to the spacer alike.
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
                // preparing is cleared on every path, including after an error.
                adMedia.preparing = false;
                return;
            default:
                ((WebViewWidget) this.target).reload();
                return;
        }
    }
}
