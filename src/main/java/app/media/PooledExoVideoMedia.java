/*
 * Plays a video through a shared pool of ExoPlayer instances, each paired with a texture view.
 * setReady only marks the media ready. start2 claims a pool entry through createVideoView, loads
 * the uri into it while paused, and arms an expiry check. startVideoView later applies the bounds,
 * seeks, plays, and arms the render and stall checks. stop, preDestroy and destroyView cancel the
 * posted checks and return the entry to the pool or evict it, while markExpired resolves the uri
 * from local storage or from the options.
 */
package app.media;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.VideoSurfaceSink;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import app.core.FileStorage;
import app.core.LayoutRegion;
import app.core.Region;
import app.core.TaskRunnable;
import app.device.DeviceUtils;
import app.device.GenericDevice;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedList;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Video media played through a pooled ExoPlayer and its texture view.
 */
public final class PooledExoVideoMedia extends MediaWidget {

    /**
     * The render check, posted with the stall check (playTask) once playback has begun, beside
     * expireTask, startTimeoutTask and retryTask further down.
     */
    private final Runnable renderCheck = new VideoMediaCheck(this, 1);

    /**
     * A value of 0 selects a streamed uri taken from the options; any other value selects a file
     * in local storage, in both hasContent and markExpired.
     */
    public final int sourceType;

    /**
     * The placement applied to the texture view in startVideoView; it must be non-null by the time
     * that method runs.
     */
    public Region videoRect;
    public Uri mediaUri;
    /**
     * Created in start2 to carry expireTask, and cleared in destroyView.
     */
    public Handler expireHandler;
    /**
     * Created in startVideoView only when duration is 0, to carry startTimeoutTask.
     */
    public Handler startHandler;
    public final VideoPlayerListener playerListener = new VideoPlayerListener(this);

    /**
     * Counts pool-busy retries in createVideoView; it is reset by setReady, by stop and by a
     * successful claim.
     */
    public int retryCount = 0;
    private static final int MAX_RETRIES = 20;

    /**
     * The claimed pool entry; while it is null, getExoPlayer and getView return null.
     */
    public PooledPlayerRelease poolClaim;

    public boolean preloadCalled = false;
    public boolean viewCreated = false;

    public boolean started = false;

    /**
     * Set once startVideoView runs, and cleared by setReady and stop.
     */
    public boolean videoStarted = false;

    public boolean prepared = false;
    /**
     * When true, start2 skips the claim and expires the media after one second.
     */
    public boolean prepareFailed = false;

    public boolean sizeApplied = false;

    /**
     * The video length in milliseconds, used for the start timeout, the seek clamp and endTime.
     */
    public int durationMs = 0;

    public PooledExoVideoMedia(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * While the media is still visible the request is only remembered in preloadRequested, and a
     * repeated call before stop is ignored. No player is claimed here; that happens in start2.
     */
    @Override
    public final void setReady() {
        Log2.setTag("ExoVideoPooledMedia").verbose("preLoad: %s", describe());
        if (this.visible) {
            Log2.setTag("ExoVideoPooledMedia").verbose("preLoad: still stopping %s",
                    describe());
            this.preloadRequested = true;
            return;
        } else if (this.preloadCalled) {
            Log2.setTag("ExoVideoPooledMedia").verbose(
                    "preLoad: has already been called. %s", describe());
            return;
        }

        // Reset all state
        started = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;
        sizeApplied = false;
        retryCount = 0;

        preloadCalled = true;
        Log2.setTag("ExoVideoPooledMedia").verbose(
                "preLoad: deferring decoder to start. %s", describe());
        this.ready = true;
    }

    /**
     * Start the video: claims a pooled player and attaches its view.
     * Playback itself begins in {@link #startVideoView}.
     */
    @Override
    public final void start2(int offset) {
        Log2.setTag("ExoVideoPooledMedia").verbose(
                "start: Video %s start on position %s", describe(), 0);
        this.reset();
        started = true;

        // After a failed prepare the media is expired through the tick one second later instead of
        // claiming a player.
        if (prepareFailed) {
            // Prepare has already failed, so expire this media
            Log2.setTag("ExoVideoPooledMedia")
                    .debug("start: %s, prepare has already failed, so expire forthwith", describe());
            handler.postDelayed(tickRunnable, 1000);
            return;
        }

        this.seekPosition = 0;

        createVideoView();

        expireHandler = new Handler();
        // The expiry check runs five seconds after start, and destroyView cancels it.
        expireHandler.postDelayed(expireTask, 5000);

        lastStartTime = -1;
    }

    /**
     * Clears every flag setReady resets, plus preloadCalled, so the next setReady runs in full;
     * the pool entry is then released before the base stop.
     */
    @Override
    public final void stop() {
        Log2.setTag("ExoVideoPooledMedia").verbose("stop: %s", describe());

        started = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;
        sizeApplied = false;
        retryCount = 0;
        preloadCalled = false;
        destroyView();
        super.stop();
    }

    @Override
    public final boolean isPreloadable() {
        return false;
    }

    /**
     * Does nothing unless isExpired2() holds and no view has been created yet for this start.
     */
    public final void createVideoView() {
        Log2.setTag("ExoVideoPooledMedia").verbose("createViewVideo: %s", describe());

        if (!isExpired2()) {
            Log2.setTag("ExoVideoPooledMedia").debug("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        if (viewCreated) {
            Log2.setTag("ExoVideoPooledMedia").debug("createViewVideo: %s, already finished", describe());
            return;
        }

        ensureHandler();

        Context context = player.getApplicationContext();

        // Reuse an idle pool entry, or create a new one while the pool is below its cap
        PooledPlayerRelease claim = null;
        // The pool is scanned newest first, and the first entry that is neither in use nor evicted
        // is taken. inUse is set inside the lock, so two claims made through this method cannot
        // take the same entry.
        synchronized (PlayerPool.lock) {
            Iterator<PooledPlayer> iterator = PlayerPool.pool.descendingIterator();
            while (iterator.hasNext()) {
                PooledPlayer entry = iterator.next();
                if (!entry.inUse && !entry.evicted) {
                    entry.inUse = true;
                    Log2.setTag("VideoPlayerPool").verbose("claim: reused, pool size=%d",
                            PlayerPool.pool.size());
                    claim = new PooledPlayerRelease(entry);
                    break;
                }
            }
            if (claim == null) {
                // When no entry is idle, a new player is built only while the pool holds fewer
                // entries than the decoder budget. Example: a budget of 2 with two busy entries
                // yields no claim.
                int cap = PlayerSettings.getVideoDecoderBudget(context);
                LinkedList<PooledPlayer> entries = PlayerPool.pool;
                if (entries.size() >= cap) {
                    Log2.setTag("VideoPlayerPool").warn("claim: at cap of %d, refusing to create", cap);
                } else {
                    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
                    renderersFactory.enableDecoderFallback = true;
                    ExoPlayer.Builder builder = new ExoPlayer.Builder(context, renderersFactory);
                    // The buildCalled check and flag let each Builder produce only one player, as
                    // build() does, before ExoPlayerImpl is constructed directly.
                    Assertions.checkState(!builder.buildCalled);
                    builder.buildCalled = true;
                    ExoPlayerImpl newPlayer = new ExoPlayerImpl(builder);
                    newPlayer.setPlayWhenReady(false);
                    // Each new entry gets a decoder logger named with an increasing pool id, which
                    // is read and incremented under the lock.
                    VideoDecoderLogger entryLogger = new VideoDecoderLogger("pool entry " + PlayerPool.nextId++);
                    DefaultAnalyticsCollector analyticsCollector = newPlayer.analyticsCollector;
                    analyticsCollector.listeners.add(entryLogger);
                    PooledTextureView textureView = new PooledTextureView(context);
                    // The texture view listens to its own surface texture; if it already holds a
                    // surface, that surface is handed to the new sink at once.
                    textureView.setSurfaceTextureListener(textureView);
                    PooledPlayer entry = new PooledPlayer(newPlayer, textureView);
                    VideoSurfaceSink surfaceTarget = textureView.listener = new VideoSurfaceSink(newPlayer);
                    Surface surface = textureView.surface;
                    if (surface != null) {
                        surfaceTarget.setSurface(surface);
                    }
                    // The new entry is marked in use before it joins the pool, so no scan sees it
                    // as idle.
                    entry.inUse = true;
                    entries.add(entry);
                    Log2.setTag("VideoPlayerPool").verbose("claim: new, pool size=%d", entries.size());
                    claim = new PooledPlayerRelease(entry);
                }
            }
        }

        poolClaim = claim;
        if (poolClaim == null) {
            // A busy pool is retried every 100 ms up to MAX_RETRIES times, but only while no tick
            // is pending, the media is not visible and isExpired2() still holds. Example: 20
            // retries span about two seconds before the error is logged, and no player is claimed.
            if (retryCount < MAX_RETRIES && !tickPending && !visible && isExpired2()) {
                retryCount++;
                Log2.setTag("ExoVideoPooledMedia").warn("createViewVideo: %s, pool busy, retry %d of %d",
                        describe(), retryCount, MAX_RETRIES);
                handler.postDelayed(retryTask, 100);
            } else {
                Log2.setTag("ExoVideoPooledMedia").error("createViewVideo: %s, no pool entry after %d attempts",
                        describe(), retryCount);
            }
            return;
        }

        // The retry count resets on success, so a later busy pool gets its full set of retries.
        retryCount = 0;
        ExoPlayerImpl player = poolClaim.pooled.player;

        // Only the scaling mode and the renderer message differ between aspect and any other
        // scaleType.
        String scaleType = options.getOrDefault("scaleType", "aspect");
        if (scaleType.equals("aspect")) {
            player.I();
            player.videoScalingMode = 1;
            player.sendRendererMessage(2, 4, 1);
        } else {
            player.I();
            player.videoScalingMode = 2;
            player.sendRendererMessage(2, 4, 2);
        }

        View view = poolClaim.pooled.view;
        // A pooled view may still sit in the parent used by its previous media, so it is detached
        // before being placed again.
        ViewGroup vp = (ViewGroup) view.getParent();
        if (vp != null) {
            vp.removeView(view);
        }

        moveOffScreen();

        // The player is kept paused so that loading the item does not start playback before
        // startVideoView.
        player.setPlayWhenReady(false);

        // The listener is added on each claim and removed in destroyView, so a reused player drops
        // the previous media's listener.
        player.listeners.add(playerListener);

        player.setMediaItem(MediaItem.fromUri(mediaUri));
        // prepare() is called only while getPlaybackState() returns 1.
        if (player.getPlaybackState() == 1) {
            player.prepare();
        }

        addToScene();

        viewCreated = true;
    }

    /**
     * Cancels the retry, render, stall, expiry and start-timeout checks, then detaches the
     * listener and gives back the pool entry. Everything runs inside one try, so an exception is
     * logged and the remaining steps are left undone.
     */
    public final void destroyView() {
        Log2.setTag("ExoVideoPooledMedia").verbose("destroyView: %s", describe());

        try {
            if (handler != null) {
                handler.removeCallbacks(retryTask);
                handler.removeCallbacks(renderCheck);
                handler.removeCallbacks(playTask);
            }

            if (expireHandler != null) {
                expireHandler.removeCallbacks(expireTask);
                expireHandler = null;
            }

            if (startHandler != null) {
                startHandler.removeCallbacks(startTimeoutTask);
                startHandler = null;
            }

            if (poolClaim != null) {
                try {
                    poolClaim.pooled.player.removeListener(playerListener);
                } catch (Exception e) {
                    Log2.setTag("ExoVideoPooledMedia").error(
                            "destroyView: %s, error removing listener: %s",
                            describe(), e.getMessage());
                }

                removeFromScene();

                // Heavy videos are evicted from the pool unless the device supports pooling them
                if (heavy) {
                    boolean heavyPooled;
                    try {
                        heavyPooled = ((GenericDevice) DeviceUtils
                                .getDeviceControl(player.getApplicationContext()))
                                .supportsPooledHeavyDecode();
                    } catch (Exception e) {
                        heavyPooled = false;
                    }
                    if (!heavyPooled) {
                        Log2.setTag("ExoVideoPooledMedia").debug(
                                "destroyView: %s, heavy video not pooled, evicting entry",
                                describe());
                        poolClaim.evict();
                    } else {
                        poolClaim.release();
                    }
                } else {
                    poolClaim.release();
                }
                // poolClaim is cleared so getView and getExoPlayer return null, and a second call
                // releases nothing.
                poolClaim = null;
            }
        } catch (Exception e) {
            Log2.setTag("ExoVideoPooledMedia").error(
                    "destroyView: %s, error: %s", describe(),
                    e.getMessage());
        }
    }

    /**
     * Sets expired, then, when showFullScreen is "1", replaces the position and size with the
     * layout's full size.
     */
    public final void applyFullScreenSettings() {
        this.expired = true;

        boolean showFullScreen = options.getOrDefault("showFullScreen", "0").equals("1");

        if (showFullScreen) {
            Region rlayout = region.layout.getSize();
            left = rlayout.left;
            top = rlayout.top;
            width = rlayout.width;
            height = rlayout.height;
        }
    }

    public final void startVideoView(PooledTextureView textureView) {
        Log2.setTag("ExoVideoPooledMedia").verbose(
                "startVideo called: %s", describe());

        // Applies the bounds, seeks, starts playback, arms the checks and starts timing. It needs
        // videoRect to be set and is reached through startVideoAfterDelay.
        videoStarted = true;

        // For a duration of 0, a start timeout is armed at the video length plus 23 seconds.
        // Example: a durationMs of 30000 gives 53000 ms.
        if (duration == 0) {
            startHandler = new Handler();
            startHandler.postDelayed(startTimeoutTask,
                    durationMs + 20000 + 3000L);
        }

        // Apply the bounds computed once the player was prepared
        textureView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                videoRect.width, videoRect.height, videoRect.left, videoRect.top));

        Log2.setTag("ExoVideoPooledMedia").verbose(
                "startVideoView: %s, seekTo: %s, video duration: %s",
                describe(), seekPosition, durationMs);

        Log2.setTag("ExoVideoPooledMedia").verbose(
                "startVideoView: %s, surface available=%s, attached=%s, size=%sx%s",
                describe(), textureView.isAvailable(), textureView.isAttachedToWindow(),
                textureView.getWidth(), textureView.getHeight());

        // A seek past the video's length falls back to 0. Example: a seekPosition of 40000 with a
        // durationMs of 30000 plays from 0.
        long playFrom = seekPosition;
        if (playFrom > 0 && playFrom > durationMs) {
            Log2.setTag("ExoVideoPooledMedia").verbose(
                    "startVideoView: %s, reset seekTo greater than video duration", describe());
            playFrom = 0;
        }

        if (!textureView.isInLayout()) {
            textureView.requestLayout();
        }

        // With no claimed player nothing plays, but the checks and timing below still run.
        ExoPlayer exoPlayer = getExoPlayer();
        if (exoPlayer != null) {
            if (playFrom > 0) {
                ((BasePlayer) exoPlayer).seekTo(playFrom);
            }
            ((ExoPlayerImpl) exoPlayer).setPlayWhenReady(true);
        }

        // The render check and two stall checks look at the picture once playback has had time
        // to begin; the stall check compares the position between its two runs.
        lastPosition = -1;
        ensureHandler();
        handler.postDelayed(renderCheck, 3000L);
        handler.postDelayed(playTask, 3000L);
        handler.postDelayed(playTask, 6000L);

        // Duration 0 times the media by the video itself. Example: a start at uptime 1000 with a
        // durationMs of 30000 and a playFrom of 0 sets endTime to 31000. Any other duration hands
        // timing to the base start2.
        if (duration == 0) {
            startTime = SystemClock.uptimeMillis();
            endTime = startTime + durationMs - playFrom;
            reportStart();
            startChild();
        } else {
            super.start2((int) seekPosition);
        }
    }

    /**
     * pausedTime is compared with SystemClock.uptimeMillis() and passed to postAtTime, so it is an
     * uptime value; while it lies ahead, the call re-posts itself for that moment. Exceptions from
     * startVideoView, such as one from a null videoRect, are only logged.
     */
    public final void startVideoAfterDelay(final PooledTextureView textureView) {
        if (pausedTime > 0 && pausedTime > SystemClock.uptimeMillis()) {
            Log2.setTag("ExoVideoPooledMedia").verbose(
                    "startVideoAfterDelay: %s, delay start until %s",
                    describe(), pausedTime);

            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    startVideoAfterDelay(textureView);
                }
            }, pausedTime);

            return;
        }

        try {
            startVideoView(textureView);
        } catch (Exception e) {
            Log2.setTag("ExoVideoPooledMedia").error(
                    "startVideo: %s, unable to start, e=%s", describe(),
                    e.getMessage());
        }
    }

    /**
     * Each check passes its kind to VideoMediaCheck: expireTask (0) is posted by start2,
     * startTimeoutTask (2) by startVideoView, and retryTask (3) by createVideoView; destroyView
     * cancels all three.
     */
    public final VideoMediaCheck expireTask = new VideoMediaCheck(this, 0);

    public final VideoMediaCheck startTimeoutTask = new VideoMediaCheck(
            this, 2);

    public final VideoMediaCheck retryTask = new VideoMediaCheck(this, 3);

    /*
     * Playback state
     */
    public long lastStartTime = -1;
    public final Boolean mLock = false;
    /**
     * Set to 0 by start2; startVideoView seeks to it when it is positive and within durationMs.
     */
    public long seekPosition = 0;
    /**
     * Position seen by the previous stall check, -1 before the first.
     */
    public long lastPosition = -1;
    /**
     * The stall check, posted twice by startVideoView and cancelled by destroyView.
     */
    private Runnable playTask = new TaskRunnable(this, 14);

    /**
     * Both source kinds require isExpired2(). A streamed source (0) counts as available while no
     * Fault is active for its uri, and a stored one while FileStorage holds the file.
     */
    @Override
    public final boolean hasContent() {
        switch (sourceType) {
            default:
                return isExpired2() && FileStorage.getInstance(player).hasFile(
                        player, this.options.get("uri"));

            case 0:
                return isExpired2() && !FaultManager.isFaultActive(this.options.get("uri"));
        }
    }

    /**
     * This method only ever mutes: with mute not "1", or with no claimed player, the player is
     * left as it is.
     */
    public static void applyMute(PooledExoVideoMedia media) {
        ExoPlayer player = media.getExoPlayer();

        if (player != null) {
            boolean mute = media.options.getOrDefault("mute", "0").equals("1");

            if (mute) {
                ((ExoPlayerImpl) player).mute();
            }
        }
    }

    public final ExoPlayer getExoPlayer() {
        return poolClaim != null ? poolClaim.pooled.player : null;
    }

    // Other names the listeners and checks use for the members above.
    public final ExoPlayer getPlayer() { return getExoPlayer(); }
    public final void releaseVideo() { reportErrors(); }

    /**
     * Prevent transitions from running
     */
    @Override
    public final boolean hasTransIn() {
        return false;
    }

    @Override
    public final boolean hasTransOut() {
        return false;
    }

    @Override
    public final View getView() {
        return (poolClaim != null) ? poolClaim.pooled.view : null;
    }

    @Override
    public final boolean hasView() {
        View view = getView();
        return view != null;
    }

    @Override
    public final void markExpired() {
        switch (sourceType) {
            default:
                applyFullScreenSettings();

                String uri = this.options.get("uri");

                File mediaFile = FileStorage.getFile(player, uri);
                boolean mediaExists = mediaFile.exists() && mediaFile.isFile();

                if (mediaExists) {
                    mediaUri = Uri.parse("file://" + mediaFile.getAbsolutePath());

                    probeHeavyFile(mediaFile);

                    try {
                        String error = VideoSupportCheck.unsupportedReason(getFileId(), mediaFile);
                        if (error != null) {
                            String errUri = options.get("uri");
                            Log2.setTag("XFA:Media").error("checkDecoderSupport: %s %s", describe(), error);

                            LocalDateTime expiryDate = new LocalDateTime().plusSeconds(3600);

                            // The Fault arguments follow the same order as in
                            // ExoVideoEventListener: layout sequence, layout id, parsed region id,
                            // file id and media id, each falling back to 0 without a region or
                            // layout.
                            LayoutRegion region = this.region;
                            int regionId = 0;
                            if (region != null && region.layout != null) {
                                regionId = region.layout.layoutNode.sequence;
                            }

                            int layoutId = 0;
                            if (region != null && region.layout != null) {
                                layoutId = region.layout.layoutId;
                            }

                            // Extract the region id from LayoutRegion
                            int regionNo = 0;
                            if (region != null && region.regionId != null) {
                                try {
                                    regionNo = Integer.parseInt(region.regionId.trim());
                                } catch (NumberFormatException ignored) {
                                }
                            }

                            int mediaId = getFileId();
                            int widgetId = getMediaId();

                            Fault fault = new Fault(2002, error, expiryDate, regionId, layoutId, regionNo, mediaId, widgetId);
                            fault.setKey(errUri);
                            FaultManager.putFault(fault);
                        }
                    } catch (Exception e) {
                        // A support check that throws is only logged and does not prevent
                        // setExpired(true).
                        Log2.setTag("XFA:Media").debug("checkDecoderSupport: %s", e.getMessage());
                    }

                    setExpired(true);
                } else {
                    // A missing file or a path that is not a regular file yields
                    // setExpired(false).
                    setExpired(false);
                }
                break;

            case 0:
                applyFullScreenSettings();

                try {
                    // A streamed uri is URL-decoded as UTF-8 before parsing, and only an encoding
                    // failure yields setExpired(false).
                    mediaUri = Uri.parse(URLDecoder.decode(this.options.get("uri"), "UTF-8"));
                    probeHeavyUri(mediaUri);
                    setExpired(true);
                } catch (UnsupportedEncodingException e) {
                    setExpired(false);
                }
                break;
        }
    }

    @Override
    public final void preDestroy() {
        Log2.setTag("ExoVideoPooledMedia").verbose("preDestroy: %s", describe());
        // The pool entry is released before the base cleanup runs.
        destroyView();
        super.preDestroy();
    }
}
