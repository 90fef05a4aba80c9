/*
 * Listens to one pooled ExoPlayer on behalf of a PooledExoVideoMedia and writes its results back
 * into that media's fields, such as prepared, prepareFailed, sizeApplied, videoRect and poolClaim.
 * Errors are classified into a fault code, description, blacklist time and whether the pooled
 * player is given back, then reported and the video released. On the end state it loops or moves
 * on. On the first ready state after expiry it sizes the video rectangle and starts playback if
 * the media was already started. A global counter of decoder init failures triggers a report once
 * it passes ten.
 */
package app.media;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;

import app.core.LayoutRegion;
import app.core.Region;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

import android.view.View;

import java.net.SocketTimeoutException;

import org.joda.time.LocalDateTime;

public final class VideoPlayerListener implements androidx.media3.common.Player.Listener {
    /**
     * The widget whose state this listener reads and updates.
     */
    public final PooledExoVideoMedia media;

    public VideoPlayerListener(PooledExoVideoMedia media) {
        this.media = media;
    }

    // First frame rendered
    @Override
    public final void onRenderedFirstFrame() {
        media.sizeApplied = true;
        Log2.setTag("ExoVideoPooledMedia").verbose("onRenderedFirstFrame: %s", media.describe());
    }

    // Player error
    @Override
    public final void onPlayerError(PlaybackException e2) {
        // Marked before any classification, so the media is flagged as failed even if the handling
        // below throws.
        media.prepareFailed = true;

        // Defaults that each branch may override: fault code 2001, a 300 second blacklist, a
        // recorded fault and a released player.
        boolean releasePlayer = true;
        String description3 = null;
        String underlyingError4 = null;
        boolean recordFault = true;
        int faultCode = 2001;
        // Some errors should result in a short cache time for the blacklist.
        int cacheTime = 300;
        ExoPlaybackException error = null;
        String error2 = null;
        Exception failure = null;
        try {
            Log2.setTag("ExoVideoPooledMedia").debug("mOnErrorListener: %s", media.describe());
            // If the cast fails, the catch below skips logging, fault recording and releaseVideo,
            // and it keeps the pooled player.
            error = (ExoPlaybackException) e2;
            error2 = error.getMessage();
            int exoErrorType = error.f;

            if (exoErrorType == 0) {
                // Source error
                Exception exc = error.getSourceException();
                underlyingError4 = exc.getMessage();
                description3 = "Loading video data failed";
                faultCode = 2001;
                // Source errors keep the pooled player.
                releasePlayer = false;
                // A socket timeout on a stream (source type 0) records no fault, since
                // recordFault gates the fault entry.
                if (media.sourceType == 0 && exc instanceof SocketTimeoutException) {
                    recordFault = false;
                }
            } else if (exoErrorType == 3) {
                // Remote error
                description3 = "Remote component failed, error is " + error2;
                underlyingError4 = "Remote";
                releasePlayer = false;
                recordFault = false;
            } else if (exoErrorType == 1) {
                // Renderer error
                Assertions.checkState(exoErrorType == 1);
                Exception rendererException = (Exception) error.getCause();
                underlyingError4 = rendererException.getMessage();

                // Both messages must be non-null. A decoder init failure raises the global
                // counter, blacklists for only 60 seconds, and keeps the default of releasing the
                // player.
                if (error2 != null && underlyingError4 != null
                        && underlyingError4.contains("Decoder init failed")) {
                    Log2.setTag("ExoVideoPooledMedia").debug("mOnErrorListener: %s, decoder init failed ", media.describe());
                    PlayerApplication.decoderFailures.incrementAndGet();
                    description3 = "Device Video Decoders will not initialise";
                    faultCode = 2002;
                    cacheTime = 60;
                } else if (error2 != null && underlyingError4 != null
                        && underlyingError4.contains("Decoder failed:")) {
                    Log2.setTag("ExoVideoPooledMedia").debug("mOnErrorListener: %s, decoder runtime failed", media.describe());
                    try {
                        final ExoPlayer player = media.getExoPlayer();
                        final androidx.media3.common.Format fmt;
                        if (player != null) {
                            ExoPlayerImpl playerImpl = (ExoPlayerImpl) player;
                            playerImpl.I();
                            fmt = playerImpl.videoFormat;
                        } else {
                            fmt = null;
                        }
                        if (fmt != null) {
                            // For example, a 1920x1080 format yields "Decoder failed for 1920x1080
                            // ..." followed by the format's m field and the underlying message.
                            description3 = "Decoder failed for " + fmt.width + "x" + fmt.height + " " + fmt.m + " (" + underlyingError4 + ")";
                        } else {
                            description3 = "Decoder runtime failure: " + underlyingError4;
                        }
                        cacheTime = 3600;
                        releasePlayer = true;
                        faultCode = 2002;
                    } catch (Exception ex) {
                        // Not reported, but the player is still released
                        failure = ex;
                    }
                } else {
                    // Other renderer errors keep the player and use their own fault code.
                    faultCode = 2003;
                    description3 = "Rendering Failed";
                    releasePlayer = false;
                }
            } else if (exoErrorType == 2) {
                // Unexpected error
                Assertions.checkState(error.f == 2);
                RuntimeException rte = (RuntimeException) error.getCause();
                underlyingError4 = rte.getMessage();

                // Only an IllegalStateException cause gives the player back; either way no fault
                // is recorded for this type.
                if (rte instanceof IllegalStateException) {
                    Log2.setTag("ExoVideoPooledMedia").debug("mOnErrorListener: %s, codec is unusable (%s)",
                            media.describe(), rte.getClass().getSimpleName());
                    releasePlayer = true;
                } else {
                    releasePlayer = false;
                }

                faultCode = 2099;
                description3 = "Unknown, error is " + error2;
                recordFault = false;
            } else {
                // Unknown types keep recordFault true but shorten the blacklist to 60 seconds.
                faultCode = 2099;
                description3 = "Unknown, error is " + error2;
                underlyingError4 = "Unknown";
                releasePlayer = false;
                cacheTime = 60;
            }
        } catch (Exception e) {
            // A failure during classification keeps the player and skips the reporting block; it
            // is still logged below.
            failure = e;
            releasePlayer = false;
        }

        if (failure == null) {
            try {
                Log2.setTag("ExoVideoPooledMedia").error2("mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.",
                        media.describe(), media.mediaUri, error2, error.f, underlyingError4);

                // For Exceptions, add an entry to the blacklist so we don't try again
                if (recordFault && (faultCode == 2002
                        || PlayerSettings.blacklistVideo)) {
                    LocalDateTime date8 = new LocalDateTime().plusSeconds(cacheTime);
                    LayoutRegion options1 = media.region;
                    // Without a region, both layout values and the region id stay 0.
                    int layoutId2 = options1 != null ? options1.layout.layoutNode.sequence : 0;
                    int layoutID = options1 != null ? options1.layout.layoutId : 0;
                    // Region id, if present
                    int regionId2 = 0;
                    // A missing or non-numeric region id leaves regionId2 at 0.
                    if (options1 != null && options1.regionId != null) {
                        try {
                            regionId2 = Integer.parseInt(options1.regionId.trim());
                        } catch (NumberFormatException ex) {
                            // Ignore
                        }
                    }

                    int fileID = media.getFileId();
                    int mediaID = media.getMediaId();
                    Fault newFault = new Fault(faultCode, description3, date8, layoutId2, layoutID, regionId2, fileID, mediaID);
                    // Keyed by the uri option, which is the same key UriMedia.hasContent checks
                    // with FaultManager.isFaultActive.
                    newFault.setKey(media.options.get("uri"));
                    FaultManager.putFault(newFault);
                }

                // Report once the decoder failure threshold is exceeded
                if (PlayerApplication.decoderFailures.get() > 10) {
                    PlayerApplication.decoderFailures.set(0);
                    XmdsReporter.report(media.player.getApplicationContext(), "Other",
                            "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
                }

                // Every error that reaches this point releases the video. A started media also
                // gets tickRunnable posted one second later.
                media.releaseVideo();
                if (media.started) {
                    media.handler.postDelayed(media.tickRunnable, 1000L);
                }
            } catch (Exception e) {
                failure = e;
            }
        }

        if (failure != null) {
            Log2.setTag("ExoVideoPooledMedia").debug("mOnErrorListener: %s" +
                    ", Exception in onError: %s", media.describe(), failure.getMessage());
        }

        // Runs even when reporting failed. Removing the listener first stops further callbacks
        // from this player, and nulling poolClaim makes a repeated error skip the release.
        if (releasePlayer && media.poolClaim != null) {
            try {
                // Removing something that isn't there is not an error
                ((ExoPlayerImpl) media.getExoPlayer()).removeListener(this);
            } catch (Exception e) {
                // ignore
            }
            media.poolClaim.releaseRetained();
            media.poolClaim = null;
        }
    }

    // Playback state changed
    @Override
    public final void onPlaybackStateChanged(int state) {
        try {
            // state 3 is READY
            // state 4 is ENDED
            Log2.setTag("ExoVideoPooledMedia").verbose("onPlaybackStateChanged: %s. state: %s", media.describe(), state);

            // do specific actions based on the playback state
            if (state == 4) {
                // Looping needs both a positive duration and loop=1: the player seeks to 0, and if
                // it is not playing, mute is re-applied and playback resumes. With a duration of
                // 0, tickRunnable runs on the UI thread instead.
                if (media.duration > 0 && media.options.getOrDefault("loop", "0").equals("1")) {
                    final ExoPlayer player = media.getExoPlayer();
                    if (player != null) {
                        final BasePlayer basePlayer = (BasePlayer) player;
                        basePlayer.seekTo(0L);
                        if (!basePlayer.isPlaying()) {
                            PooledExoVideoMedia.applyMute(media);
                            ((ExoPlayerImpl) basePlayer).setPlayWhenReady(true);
                        }
                    }
                } else if (media.duration == 0) {
                    media.player.runOnUiThread(media.tickRunnable);
                }
            } else if (state == 3) {
                // Ready states before isExpired2 holds are ignored. The prepared guard then makes
                // the sizing below run only once, even though the player can become ready again
                // later.
                if (!media.isExpired2()) {
                    return;
                }
                if (media.prepared) {
                    Log2.setTag("ExoVideoPooledMedia").debug("onPlaybackStateChanged: %s, prepare has already run", media.describe());
                    return;
                }
                View mVideoView = media.getView();
                if (mVideoView == null) {
                    // Throwing here routes to the catch below, which schedules a retry tick
                    // because the state is 3.
                    throw new Exception("VideoView is null");
                }

                final ExoPlayer player = media.getExoPlayer();
                if (player != null) {
                    media.durationMs = (int) ((ExoPlayerImpl) player).getDuration();
                    PooledExoVideoMedia.applyMute(media);

                    int width2 = media.width;
                    int height2 = media.height;
                    int top2 = media.top;
                    int left2 = media.left;
                    // Aspect fitting truncates instead of rounding. For a 1280x720 frame and
                    // 640x480 video, 1.333 < 1.778, so width2 = (int)(1.333 * 720) = 960, and
                    // centering adds (1280 - 960) / 2 = 160 to left2.
                    if (media.options.getOrDefault("scaleType", "aspect").equals("aspect")) {
                        final ExoPlayerImpl playerImpl = (ExoPlayerImpl) player;
                        playerImpl.I();
                        final androidx.media3.common.Format fmt = playerImpl.videoFormat;
                        if (fmt == null) throw new Exception("No video playing");
                        final var ratio = fmt.width / (float)fmt.height;
                        float frameRatio = width2 / (float)height2;
                        if (ratio > frameRatio) {
                            height2 = (int) (media.width / ratio);
                            String searchVal = media.options.getOrDefault("valign", "middle");
                            if (searchVal.equals("middle")) {
                                top2 = top2 + ((media.height - height2) / 2);
                            } else if (searchVal.equals("bottom")) {
                                top2 = top2 + (media.height - height2);
                            }
                        } else {
                            width2 = (int) (ratio * media.height);
                            String searchVal = media.options.getOrDefault("align", "center");
                            if (searchVal.equals("center")) {
                                left2 = left2 + ((media.width - width2) / 2);
                            } else if (searchVal.equals("right")) {
                                left2 = left2 + (media.width - width2);
                            }
                        }
                    }
                    // Region takes top, left, width and height; without aspect scaling it is
                    // simply the media's own frame.
                    media.videoRect = new Region(top2, left2, width2, height2);

                    media.prepared = true;
                    Log2.setTag("ExoVideoPooledMedia").verbose("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]",
                            media.describe(), media.videoRect.describe());

                    // If start has not happened yet, only prepared is set here.
                    if (media.started) {
                        media.startVideoAfterDelay((PooledTextureView) mVideoView);
                    }
                }
            }
        } catch (Exception e2) {
            Log2.setTag("ExoVideoPooledMedia").debug("onPlaybackStateChanged: %s, state: %s, e: %s",
                    media.describe(), state, e2.getMessage());
            // Only failures in the ready state schedule the one second retry, and only when a
            // player and tickRunnable exist.
            if (state == 3 && media.player != null && media.tickRunnable != null) {
                media.handler.postDelayed(media.tickRunnable, 1000L);
            }
        }
    }

}
