/*
 * Plays a video through a SandboxedPlayer drawn on a SurfaceView. markExpired resolves the URI,
 * either a decoded remote address for videoType 0 or a cached local file otherwise. setReady may
 * pre-build the player on the UI thread, and start2 then creates the view or starts an already
 * prepared video. Player callbacks drive handlePrepareReady, handlePlaybackStarted,
 * handlePlaybackEnded and handleError; prepare sizes the surface, then startVideoAfterDelay and
 * startVideoView show and resume it. Shared boolean flags track this lifecycle; setReady and stop
 * clear them, and destroyView tears down handlers, listeners, player, surface and cached URI.
 */
package app.media;

import app.core.FileStorage;
import app.core.Region;
import app.io.UriReleaser;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.joda.time.LocalDateTime;

import sandbox.PlaybackInfo;
import sandbox.SandboxedPlayer;
import sandbox.TrackList;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

public final class VideoMedia extends MediaWidget {
    /**
     * Set by start2; separates a preload (false) from a showing widget, which changes how prepare,
     * playback-start and playback-end callbacks behave.
     */
    public boolean started = false;
    /**
     * True once a player build is under way, either via setReady's prepareRunnable or createView;
     * start2 uses it to avoid building a second player.
     */
    public boolean playerCreating = false;
    public boolean viewCreated = false;
    public boolean videoStarted = false;
    public boolean prepared = false;
    /**
     * Once true, start2 expires the widget after one second instead of trying to play.
     */
    public boolean prepareFailed = false;
    /**
     * 0 means a remote URI whose faults gate hasContent; any other value means a file that must be
     * in FileStorage.
     */
    public final int videoType;

    public SurfaceView surface;
    public SandboxedPlayer player2;
    public PrepareListener prepareListener;
    public SandboxedPlayerListener playerListener;

    public Uri cachedUri;
    public Uri mediaUri;
    public Region videoLayout;
    public Handler stopHandler;
    public Handler startHandler;
    /**
     * Posted on stopHandler by scheduleTimeout, 15 s after start if the video has not begun.
     */
    public final ExpiryCheck expireRunnable = new ExpiryCheck(this, 0);
    /**
     * Posted on startHandler by startVideoView when duration is 0, as a fallback end based on the
     * video length.
     */
    public final ExpiryCheck timeoutRunnable = new ExpiryCheck(this, 1);
    /**
     * Being final and false, the loading-failure branch of handleError always sets report to true.
     */
    public final Boolean noRetry = false;
    public long seekPosition = 0;
    public final ExpiryCheck prepareRunnable = new ExpiryCheck(this, 2);
    public boolean preloadCalled = false;
    public boolean suspended = false;

    public boolean seekPending = false;
    public boolean pausedOnFirstFrame = false;

    /**
     * Filled from PlaybackInfo in handlePrepareReady and used as milliseconds in startVideoView;
     * stays 0 if the player reports no duration.
     */
    public int videoDuration = 0;

    public VideoMedia(int videoType) {
        super();
        this.videoType = videoType;
    }

    public static String describeBundle(Bundle b) {
        // Produces text such as "{message=x, code=3}", in keySet order; if reading fails, an error
        // note is appended but the closing brace is still added.
        StringBuilder sb = new StringBuilder("{");
        try {
            boolean first = true;
            for (String key : b.keySet()) {
                if (!first) sb.append(", ");
                first = false;
                Object val = b.get(key);
                sb.append(key).append('=').append(val);
            }
        } catch (Exception e) {
            sb.append("<error reading bundle: ").append(e.getMessage()).append('>');
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Never returns null: string keys are tried first, then int keys (giving e.g. "code=5"), then
     * the whole bundle text. A non-empty string under "what" is returned before the int check for
     * "what" is reached.
     */
    public static String errorMessage(Bundle data) {
        // Try common string keys first
        final String[] stringKeys = {"message", "error", "msg", "description",
                "reason", "detail", "cause", "what"};
        for (String k : stringKeys) {
            String v = data.getString(k, null);
            if (v != null && !v.isEmpty()) return v;
        }
        // Try common int keys
        final String[] intKeys = {"errorCode", "code", "error_code", "what", "extra"};
        for (String k : intKeys) {
            if (data.containsKey(k)) {
                try {
                    return k + "=" + data.getInt(k);
                } catch (Exception ignored) {
                }
            }
        }
        // Last resort: dump all keys/values
        return describeBundle(data);
    }

    @Override
    public void setReady() {
        Log2.setTag("XFA:AminoVideoMedia").v("preLoad: %s", describe());
        // A visible widget is still stopping, so the preload is only flagged through
        // preloadRequested and not run now.
        if (visible) {
            Log2.setTag("XFA:AminoVideoMedia").v("preLoad: still stopping %s", describe());
            preloadRequested = true;
            return;
        }

        // Guards against pre-building twice; stop clears this flag so the next cycle can preload
        // again.
        if (this.preloadCalled) {
            Log2.setTag("XFA:AminoVideoMedia").v("preLoad: has already been called. %s", describe());
            return;
        }

        this.started = false;
        this.playerCreating = false;
        this.viewCreated = false;
        this.videoStarted = false;
        this.prepared = false;
        this.prepareFailed = false;
        this.suspended = false;
        this.seekPending = false;
        this.pausedOnFirstFrame = false;
        this.preloadCalled = true;

        // The player is pre-built only when the decoder budget allows; otherwise start2 finds
        // playerCreating false and builds the view itself.
        if (PlayerSettings.hasDecoderBudget(player.getApplicationContext())) {
            Log2.setTag("XFA:AminoVideoMedia").v("preLoad: pre-building SDK %s", describe());
            this.playerCreating = true;
            player.runOnUiThread(prepareRunnable);
        }

        ready = true;
    }

    @Override
    public void start2(int seekTo) {
        // The argument is discarded, so playback always begins at position 0.
        seekTo = 0;

        Log2.setTag("XFA:AminoVideoMedia").v("start: Video %s start on position %s", describe(), seekTo);

        reset();

        started = true;

        // A failed prepare before start means there is nothing to play, so the tick runs one
        // second later to move on.
        if (prepareFailed) {
            Log2.setTag("XFA:AminoVideoMedia").d("start: %s, prepare has already failed, so expire forthwith", describe());
            handler.postDelayed(tickRunnable, 1000);
        } else {
            seekPosition = seekTo;

            // Three cases: no build begun, so build now; prepared while preloading, so show it;
            // build still running, so handlePrepareReady starts it because started is now true.
            if (!playerCreating) {
                createView();
            } else if (prepared && !videoStarted) {
                startVideoAfterDelay(surface);
            } else {
                Log2.setTag("XFA:AminoVideoMedia").v("start: Waiting for onPrepare to finish: %s", describe());
            }
            scheduleTimeout();
        }
    }

    @Override
    public void stop() {
        Log2.setTag("XFA:AminoVideoMedia").v("stop: %s", describe());
        // Clears every lifecycle flag, preloadCalled included, so a later setReady starts a fresh
        // preload.
        this.preloadCalled = false;
        this.started = false;
        this.playerCreating = false;
        this.viewCreated = false;
        this.videoStarted = false;
        this.prepared = false;
        this.prepareFailed = false;
        this.suspended = false;
        this.seekPending = false;
        this.pausedOnFirstFrame = false;
        destroyView();
        super.stop();
    }

    public final void scheduleTimeout() {
        // Armed only between start and the first startVideoView; removing before re-posting keeps
        // repeated calls from stacking timers.
        if (started && !videoStarted) {
            if (this.stopHandler == null) {
                this.stopHandler = new Handler();
            }

            this.stopHandler.removeCallbacks(expireRunnable);
            this.stopHandler.postDelayed(expireRunnable, 15000);
        }
    }

    public final Bundle buildPlayerOptions() {
        Bundle o = new Bundle();
        // Looping is asked for only when the widget has a fixed duration; with duration 0 the
        // video's own end must finish the widget.
        if (duration > 0 && options.getOr("loop", "0").equals("1")) {
            o.putBoolean("loop_on_end", true);
        }
        if (options.getOr("mute", "0").equals("1")) {
            o.putBoolean("mute_when_open", true);
        }
        return o;
    }

    public final void createView() {
        Log2.setTag("XFA:AminoVideoMedia").v("createViewVideo: %s", describe());
        // A false isExpired() means markExpired did not resolve the media, so no view is built.
        if (!isExpired()) {
            Log2.setTag("XFA:AminoVideoMedia").d("createViewVideo: %s, Media no longer initialised", describe());
        } else if (viewCreated) {
            Log2.setTag("XFA:AminoVideoMedia").d("createViewVideo: %s, already finished", describe());
        } else {
            ensureHandler();
            playerCreating = true;
            surface = new SurfaceView(player);
            prepareOnScreen();
            addToScene();
            try {
                // Listeners are attached before prepare is called, so early prepare and player
                // events reach this widget.
                player2 = new SandboxedPlayer(player, surface);
                playerListener = new SandboxedPlayerListener(this);
                player2.setListener(playerListener);
                prepareListener = new PrepareListener(this);
                player2.engine.prepare(player, prepareListener);
                player2.player = player;
            } catch (Throwable t) {
                Log2.setTag("XFA:AminoVideoMedia").e("createViewVideo: %s, SandboxedPlayer construction failed: %s",
                        describe(), t.getMessage());
                // viewCreated stays false and the surface stays added; if not yet started, start2
                // sees prepareFailed and expires then.
                prepareFailed = true;
                if (started && handler != null && tickRunnable != null) {
                    handler.postDelayed(tickRunnable, 1000);
                }
                return;
            }
            viewCreated = true;
        }
    }

    public final void destroyView() {
        Log2.setTag("XFA:AminoVideoMedia").v("destroyView: %s", describe());
        try {
            // Timers are cancelled first so neither timeout fires against a widget that is being
            // torn down.
            if (stopHandler != null) {
                stopHandler.removeCallbacks(expireRunnable);
                stopHandler = null;
            }
            // startHandler is only created in startVideoView() for the empty duration path.
            if (startHandler != null) {
                startHandler.removeCallbacks(timeoutRunnable);
                startHandler = null;
            }

            // Each step has its own try so one failure does not skip the rest; listeners are
            // removed before release so late callbacks do not reach this widget.
            if (player2 != null) {
                try {
                    try {
                        if (playerListener != null) {
                            // Removal is done under the player's listenerLock, held while its
                            // listener list is changed.
                            synchronized (player2.listenerLock) {
                                player2.listeners.remove(playerListener);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (prepareListener != null) {
                            player2.engine.removeListener(prepareListener);
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        int playerId = player2.playerId;
                        Bundle b = new Bundle();
                        b.putString("type", "player");
                        // Asks the player to reset this playerId before release.
                        b.putInt("playerId", playerId);
                        b.putString("action", "reset");
                        player2.sendCommand(b);
                    } catch (Exception ignored) {
                    }
                    player2.release();
                } catch (Exception ignored) {
                }
                player2 = null;
            }
            if (surface != null) {
                removeFromScene();
                surface = null;
            }
            // The cached URI is released only after the player that used it is gone.
            if (cachedUri != null) {
                try {
                    UriReleaser.release(player, cachedUri);
                } catch (Exception ignored) {
                }
                cachedUri = null;
            }
            playerListener = null;
            prepareListener = null;
        } catch (Exception e) {
            Log2.setTag("XFA:AminoVideoMedia").e("destroyView: %s, error: %s", describe(), e.getMessage());
        }
    }

    public final void handleError(String event, Bundle data) {
        String msg;
        boolean report = false;
        // Set before anything that can throw, so start2 always sees the failure; a null data
        // bundle makes errorMessage throw and the outer catch only logs.
        this.prepareFailed = true;
        try {
            Log2.setTag("XFA:AminoVideoMedia").e("handleError: %s, event=%s, data=%s", describe(), event, describeBundle(data));

            // Defaults for the loading-failure branch, which keeps code 2001 and a 300 s
            // blacklist.
            int faultCode = 2001;
            int blacklistDuration = 300;
            msg = errorMessage(data);
            if (msg == null)
                msg = event;

            boolean decrypt = "DECRYPTION_FAIL".equals(event);
            String faultMessage;

            if (decrypt) {
                faultMessage = "DRM decryption failed";
                faultCode = 2001;
                blacklistDuration = 300;
                report = true;
            } else if (msg != null && msg.contains("Decoder init failed")) {
                faultMessage = "Device Video Decoders will not initialise";
                faultCode = 2002;
                blacklistDuration = 60;
                report = true;
                PlayerApplication.decoderFailures.incrementAndGet();
            } else if (msg != null && msg.contains("Decoder failed")) {
                faultMessage = "Decoder runtime failure: " + msg;
                faultCode = 2002;
                blacklistDuration = 3600;
                report = true;
            } else if (msg != null && (msg.contains("source") || msg.contains("load") || msg.contains("http") || msg.contains("HTTP") || msg.contains("404"))) {
                report = !noRetry;
                faultMessage = "Loading video data failed: " + msg;
            } else {
                faultMessage = "Unknown, error is " + msg;
                faultCode = 2099;
                report = true;
            }

            Log2.setTag("XFA:AminoVideoMedia").e("handleError: Cannot display video: %s, Uri=%s. Error=%s.", describe(), mediaUri, msg);
            // Record a fault for this video until the blacklist duration expires
            if (report && (faultCode == 2002 || PlayerSettings.blacklistVideo)) {
                LocalDateTime faultExpiry = new LocalDateTime().plusSeconds(blacklistDuration);
                int layoutNodeId = this.region.layout.layoutNode.sequence;
                int layoutId = this.region.layout.layoutId;
                int regionId = 0;
                // A regionId that is blank or not numeric after trimming gives 0 instead of
                // failing.
                if (this.region != null && this.region.regionId != null) {
                    try {
                        regionId = Integer.parseInt(this.region.regionId.trim());
                    } catch (NumberFormatException e) {
                        regionId = 0;
                    }
                }
                Fault fault = new Fault(faultCode, faultMessage, faultExpiry, layoutNodeId, layoutId, regionId, this.getFileId(), this.getMediaId());
                // Keyed by the uri option, which hasContent checks via FaultManager.isFaultActive
                // for videoType 0, so the video is skipped until the fault expires.
                fault.setKey(this.options.get("uri"));
                FaultManager.putFault(fault);
            }
            // The 11th counted init failure triggers one report and resets the count to 0, so a
            // report goes out once every 11 such failures.
            if (PlayerApplication.decoderFailures.get() > 10) {
                PlayerApplication.decoderFailures.set(0);
                XmdsReporter.report(player.getApplicationContext(), "Other",
                        "both", "VIDEO_DECODER",
                        "Decoder Failure Threshold Exceeded");
            }
            reportErrors();
            // Only a showing widget is expired here; a preload failure waits for start2 to see
            // prepareFailed.
            if (started) {
                handler.postDelayed(tickRunnable, 1000);
            }
        } catch (Exception e) {
            Log2.setTag("XFA:AminoVideoMedia").d("handleError: %s, Exception in handleError: %s", describe(), e.getMessage());
        }
    }

    public final void handlePlaybackEnded() {
        if (!started) {
            // Not started yet (pre-load), rewind to the start.
            Log2.setTag("XFA:AminoVideoMedia").v("handlePlaybackEnded: %s, ignored during pre-load", describe());
            // A preloaded video that ran to its end is rewound so that it starts from the
            // beginning when shown.
            if (player2 != null) {
                try {
                    player2.seekTo(0);
                } catch (Exception ignored) {
                }
            }
        } else if (duration > 0 && options.getOr("loop", "0").equals("1")) {
            // Looping video, seek back to the start of the video to continue.
            if (player2 != null) {
                try {
                    player2.seekTo(0);
                } catch (Exception e) {
                    Log2.setTag("XFA:AminoVideoMedia").d("handlePlaybackEnded: %s, seekTo(0) failed: %s", describe(), e.getMessage());
                }
            }
        } else if (duration == 0) {
            // Empty duration, use video length
            player.runOnUiThread(tickRunnable);
        }
    }

    public final void handlePlaybackStarted() {
        // Freeze the preloaded video on its first frame; startVideoView() resumes it.
        if (!started && !pausedOnFirstFrame && player2 != null) {
            // Silenced with setVolume(0) rather than paused; the flag makes this happen once per
            // preload and tells startVideoView to restore volume.
            try {
                player2.setVolume(0f);
                pausedOnFirstFrame = true;
                Log2.setTag("XFA:AminoVideoMedia").v("handlePlaybackStarted: %s, paused preloaded video on first frame", describe());
            } catch (Exception e) {
                Log2.setTag("XFA:AminoVideoMedia").d("handlePlaybackStarted: %s, could not pause preloaded video: %s", describe(), e.getMessage());
            }
        }
    }

    public final void handlePrepareReady() {
        try {
            // The media was never resolved by markExpired, so there is nothing to size.
            if (!isExpired()) {
                return;
            }
            // Prepare callbacks may arrive more than once; only the first one lays out and starts
            // the video.
            if (prepared) {
                Log2.setTag("XFA:AminoVideoMedia").d("handlePrepareReady: %s, prepare has already run", describe());
                return;
            } else {
                SurfaceView videoView = surface;
                if (videoView == null) {
                    throw new Exception("VideoView is null");
                }

                if (player2 != null) {
                    PlaybackInfo info = player2.getPlaybackInfo();
                    if (info != null && info.duration > 0) {
                        videoDuration =(int) info.duration;
                    }
                }

                int w = width;
                int h = height;
                int t = top;
                int l = left;

                // Aspect fit: a 1920x1080 video in a 1000x1000 area is wider (1.78 > 1), so h =
                // round(1000/1.78) = 563 and middle alignment adds round(437/2) = 219 to top; a
                // taller video fits height and shifts left by the same rule.
                if (options.getOr("scaleType", "aspect").equals("aspect")) {
                    int[] size = readVideoSize();
                    if (size != null) {
                        float aspectRatio = (float) size[0] / (float) size[1];
                        if (aspectRatio > ((float) w / (float) h)) {
                            h = Math.round(((float) width / aspectRatio));

                            String valign = options.getOr("valign", "middle");
                            if (valign.equals("middle")) {
                                t += Math.round((float) (height - h) / 2);
                            } else if (valign.equals("bottom")) {
                                t += (height - h);
                            }
                        } else {
                            w = Math.round(aspectRatio * (float) height);

                            String align = options.getOr("align", "center");
                            if (align.equals("center")) {
                                l += Math.round((float) (width - w) / 2);
                            } else if (align.equals("right")) {
                                l += (width - w);
                            }
                        }
                    } else {
                        // Without a size the video fills the whole area unscaled.
                        Log2.setTag("XFA:AminoVideoMedia").d("handlePrepareReady: %s, no video size available, skipping aspect adjust", describe());
                    }
                }

                videoLayout = new Region(t, l, w, h);
                prepared = true;
                Log2.setTag("XFA:AminoVideoMedia").v("handlePrepareReady: %s, prepare finished with dimensions [%s]", describe(), videoLayout.describe());
                // Not yet started means a preload; start2 will start it later through its prepared
                // branch.
                if (started) {
                    startVideoAfterDelay(videoView);
                }
                return;
            }
        } catch (Exception e) {
            // Includes the null-surface case above; the widget expires one second later.
            Log2.setTag("XFA:AminoVideoMedia").d("handlePrepareReady: %s, e=%s", describe(), e.getMessage());
            if (player != null && tickRunnable != null && handler != null)
                handler.postDelayed(tickRunnable, 1000);
            return;
        }
    }

    public final void applyFullScreen() {
        // Sets the field directly; markExpired then decides through setExpired whether the media
        // was resolved.
        expired = true;
        if (options.getOr("showFullScreen", "0").equals("1")) {
            // showFullScreen makes the video use the layout's full area instead of its region.
            Region r = region.layout.getSize();
            left = r.left;
            top = r.top;
            width = r.width;
            height = r.height;
        }
    }

    public final int[] readVideoSize() {
        if (player2 == null) return null;
        try {
            TrackList tl = player2.getTracks();
            List<Bundle> tracks = tl.tracks;
            if (tracks == null || tracks.isEmpty()) return null;
            int idx = tl.selected;
            // An out-of-range selected index falls back to track 0.
            Bundle chosen = (idx >= 0 && idx < tracks.size()) ? tracks.get(idx) : tracks.get(0);
            if (chosen == null) return null;
            Log2.setTag("XFA:AminoVideoMedia").v("readVideoSize: %s, track bundle keys=%s", describe(), chosen.keySet());
            int w = chosen.getInt("width", 0);
            int h = chosen.getInt("height", 0);
            // width/height are tried first, then video_width/video_height: {width=0,
            // video_width=1920, video_height=1080} gives [1920, 1080].
            if (w <= 0 || h <= 0) {
                w = chosen.getInt("video_width", 0);
                h = chosen.getInt("video_height", 0);
            }
            if (w <= 0 || h <= 0) return null;
            return new int[]{w, h};
        } catch (Exception e) {
            Log2.setTag("XFA:AminoVideoMedia").d("readVideoSize: %s, e=%s", describe(), e.getMessage());
            return null;
        }
    }

    public final void applyVolume() {
        if (player2 == null) return;
        try {
            final boolean muted = options.getOr("mute", "0").equals("1");
            // Called after the first-frame volume is restored, so the mute option is applied last.
            player2.setMuted(muted);
        } catch (Exception e) {
            Log2.setTag("XFA:AminoVideoMedia").d("setVolume: %s, e=%s", describe(), e.getMessage());
        }
    }

    public final void startVideoView(final SurfaceView videoView) {
        Log2.setTag("XFA:AminoVideoMedia").v("startVideo called: %s", describe());
        // Set before anything else, so scheduleTimeout will no longer arm the start timeout.
        videoStarted = true;

        if (duration == 0) {
            // Empty duration: expire based on the video duration
            startHandler = new Handler();
            // A fallback end 23 s after the reported length: a 30000 ms video gives 53000 ms, and
            // an unknown length (0) gives 23000 ms.
            startHandler.postDelayed(timeoutRunnable, videoDuration+20000+3000);
        }

        boolean transitionApplied = false;
        if (hasTransIn()) {
            try {
                options.createAnimator(region.layout.size, videoView, videoLayout,
                        "transIn", "transInDuration", "transInDirection").start();
                transitionApplied = true;
            } catch (Exception e) {
                // continue without anim
            }
        }

        if (!transitionApplied) {
            // Without a transition, the surface is moved to the computed layout at once.
            videoView.setLayoutParams(new AbsoluteLayout.LayoutParams(videoLayout.width, videoLayout.height, videoLayout.left, videoLayout.top));
        }

        Log2.setTag("XFA:AminoVideoMedia").v("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekPosition, videoDuration);

        long pos = seekPosition;
        // A seek beyond the known length starts from 0.
        if (pos > 0 && pos > videoDuration) {
            Log2.setTag("XFA:AminoVideoMedia").v("startVideoView: %s, reset seekTo greater than video duration", describe());
            pos = 0;
        }

        if (!videoView.isInLayout()) {
            videoView.requestLayout();
        }

        if (player2 != null) {
            try {
                // Undoes the silencing done by handlePlaybackStarted during preload.
                if (pausedOnFirstFrame) {
                    player2.setVolume(1f);
                    pausedOnFirstFrame = false;
                }
                player2.seekTo(pos);
                applyVolume();
            } catch (Exception e) {
                Log2.setTag("XFA:AminoVideoMedia").d("startVideoView: %s, resume/seek/volume failed: %s", describe(), e.getMessage());
            }
        }

        // With duration 0 the widget times itself to the video: start at now, end at now plus
        // length minus seek position; otherwise the parent timing uses the widget's own duration.
        if (duration == 0) {
            long now = SystemClock.uptimeMillis();
            long end = now + videoDuration - pos;
            this.startTime = now;
            this.endTime = end;
            reportStart();
            startChild();
        } else {
            super.start2((int) seekPosition);
        }
    }

    public final void startVideoAfterDelay(final SurfaceView videoView) {
        // pausedTime is compared with uptimeMillis, the same clock postAtTime uses, so a future
        // value delays the start until that moment.
        if (this.pausedTime > 0 && this.pausedTime > SystemClock.uptimeMillis()) {
            Log2.setTag("XFA:AminoVideoMedia").v("startVideoAfterDelay: %s, delay start until %s", describe(), pausedTime);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    startVideoView(videoView);
                }
            }, pausedTime);
        } else {
            startVideoView(videoView);
        }
    }

    @Override
    public boolean hasContent() {
        switch (videoType) {
            // Type 0 needs the media resolved and no active fault for its uri; other types need
            // the file cached locally.
            case 0: return !isExpired() ? false : !FaultManager.isFaultActive(options.get("uri"));
            default: return !isExpired() ? false : FileStorage.getInstance(player).isCached(player, options.get("uri"));
        }
    }

    @Override
    public View getView() {
        return surface;
    }

    @Override
    public boolean hasView() {
        return (surface != null);
    }

    @Override
    public void markExpired() {
        File f;
        switch (videoType) {
            case 0: {
                applyFullScreen();
                boolean fault = false;
                try {
                    // The local named fault is true only when decoding succeeds, so
                    // setExpired(true) means a usable URI was set.
                    mediaUri = Uri.parse(URLDecoder.decode(options.get("uri"), "UTF-8"));
                    fault = true;
                } catch (UnsupportedEncodingException e) {
                }
                setExpired(fault);
                break;
            }
            default: {
                applyFullScreen();
                boolean fault = false;
                f = FileStorage.getFile(player, options.get("uri"));
                // Only an existing regular file counts; a missing or directory path leaves
                // setExpired(false).
                if (f.exists() && f.isFile()) {
                    mediaUri = Uri.parse("file://" + f.getAbsolutePath());
                    fault = true;
                }
                setExpired(fault);
            }
        }
    }

    @Override
    public void preDestroy() {
        Log2.setTag("XFA:AminoVideoMedia").v("preDestroy: %s", describe());
        // Player and surface are released before the parent's own teardown runs.
        destroyView();
        super.preDestroy();
    }
}
