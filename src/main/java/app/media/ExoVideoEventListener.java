/*
 * Turns ExoPlayer callbacks into lifecycle actions for a BaseVideoMedia. onPlayerError sorts a
 * failure by error.f and by its message text into a fault code, a reason and a lifetime. It may
 * record a Fault keyed by the media uri, counts decoder init failures across the application, then
 * reports errors and schedules the media's tick. onPlaybackStateChanged loops or expires the media
 * when playback ends, and the first time the player becomes ready it computes the on-screen bounds
 * and may start the view. Both handlers read and write flags on the shared media object and log
 * their own exceptions instead of throwing.
 */
package app.media;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayerImpl;

import app.core.Region;

import android.content.Context;
import android.view.View;

import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * Player listener for BaseVideoMedia
 */
public final class ExoVideoEventListener implements androidx.media3.common.Player.Listener {
    /**
     * The media whose flags, handler and player these callbacks read and update; it is set once
     * per listener.
     */
    public final BaseVideoMedia media;

    public ExoVideoEventListener(BaseVideoMedia videoMedia) {
        media = videoMedia;
    }

    /**
     * The media is marked as failed before the try, so the flag holds even if classification below
     * throws. The fault lifetime defaults to 300 seconds and blacklisting defaults to on, and each
     * branch narrows these.
     */
    @Override
    public final void onPlayerError(PlaybackException playerError) {

        int faultCode;
        String detailedDescription;
        String errorMessage;
        String faultReason;
        boolean doBlacklist = true;
        boolean videoDecoderError = false;
        int lifetime = 300;
        media.prepareFailed = true;
        try {
            Log2.setTag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s", media.describe());

            // The cast throws if another PlaybackException type arrives; the outer catch then logs
            // it, and none of the fault, report or tick steps below run.
            ExoPlaybackException error = (ExoPlaybackException) playerError;
            errorMessage = error.getMessage();
            // Value 0 of error.f gives code 2001 with the source exception's message as the
            // detail; blacklisting is turned off only for a socket timeout while errorListener
            // casts to true.
            if (error.f == 0) {
                detailedDescription = error.getSourceException().getMessage();
                faultCode = 2001;
                // A socket timeout is not blacklisted while errorListener is set
                doBlacklist = !(((Boolean) media.errorListener).booleanValue()
                        && error.getSourceException() instanceof SocketTimeoutException);
                faultReason = "Loading video data failed";
            } else if (error.f == 1) {
                Assertions.checkState(error.f == 1);
                // For value 1 the cause is cast to Exception, and its message text, not its type,
                // picks one of three fault variants below.
                Throwable cause = error.getCause();
                detailedDescription = ((Exception) cause).getMessage();

                // A decoder init failure increments the application-wide decoderFailures counter
                // checked further down and uses a 60-second lifetime, so its Fault expires after a
                // minute.
                if (errorMessage != null && detailedDescription != null && detailedDescription.contains("Decoder init failed")) {
                    Log2.setTag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder init failed", media.describe());

                    AtomicInteger counter = PlayerApplication.decoderFailures;
                    counter.incrementAndGet();

                    faultCode = 2002;
                    videoDecoderError = true;
                    lifetime = 60;
                    faultReason = "Device Video Decoders will not initialise";
                } else if (errorMessage != null && detailedDescription != null && detailedDescription.contains("Decoder failed:")) {
                    // A runtime decoder failure keeps its Fault for 3600 seconds and, when the
                    // player's current format is known, puts that format in the reason.
                    Log2.setTag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, decoder runtime failed", media.describe());

                    faultCode = 2002;
                    videoDecoderError = true;
                    lifetime = 3600;

                    String formatInfo = null;
                    ExoPlayerImpl exoPlayer = (ExoPlayerImpl) media.videoPlayer;
                    if (exoPlayer != null) {
                        // exoPlayer.I() is called before videoFormat is read, the same order
                        // onPlaybackStateChanged uses.
                        exoPlayer.I();
                        androidx.media3.common.Format currentFormat = exoPlayer.videoFormat;
                        // Example: width 1920 and height 1080 give "Decoder failed for 1920x1080
                        // ", followed by format.m and the detail in parentheses.
                        if (currentFormat != null) {
                            // Create rich format description
                            formatInfo = "Decoder failed for " + currentFormat.width + "x" + currentFormat.height + " "
                                    + currentFormat.m + " (" + detailedDescription + ")";
                        }
                    }

                    // With no player or no known format, the reason falls back to the plain detail
                    // text.
                    if (formatInfo != null) {
                        faultReason = formatInfo;
                    } else {
                        faultReason = "Decoder runtime failure: " + detailedDescription;
                    }
                } else {
                    // Any other message from this branch gives code 2003 and keeps the default
                    // 300-second lifetime and blacklisting.
                    faultCode = 2003;
                    faultReason = "Rendering Failed";
                }

            } else if (error.f == 2) {
                // Value 2 turns blacklisting off. The cause is cast to RuntimeException, so any
                // other cause type lands in the outer catch.
                faultReason = "Unknown, error is " + errorMessage;
                Assertions.checkState(error.f == 2);
                Throwable cause = error.getCause();
                detailedDescription = ((RuntimeException) cause).getMessage();
                doBlacklist = false;
                faultCode = 2099;
            } else if (error.f == 3) {
                // Value 3 turns blacklisting off and reuses code 2001.
                faultReason = "Remote component failed, error is " + errorMessage;
                detailedDescription = "Remote";
                doBlacklist = false;
                faultCode = 2001;
            } else {
                // Any other value still blacklists, but with a 60-second lifetime.
                faultReason = "Unknown, error is " + errorMessage;
                detailedDescription = "Unknown";
                lifetime = 60;
                faultCode = 2099;
            }

            Log2.setTag("XFA:ExoVideoMedia").error(
                    "mOnErrorListener: Cannot display video: %s, Uri=%s. Error=%s. Type=%s. Underlying Error=%s.",
                    media.describe(), media.videoUri, errorMessage, error.f, detailedDescription);

            // Decoder errors are recorded whenever doBlacklist holds, regardless of
            // PlayerSettings.blacklistVideo; other errors also need that setting. Example: a
            // decoder init failure gets an expiry 60 seconds after now.
            if (doBlacklist && (videoDecoderError || PlayerSettings.blacklistVideo)) {
                LocalDateTime expiry = new LocalDateTime().plusSeconds(lifetime);

                // Without a region, the layout sequence, the layout id and the region id all fall
                // back to 0.
                int regionLoopValue = media.region != null ? media.region.layout.layoutNode.sequence : 0;
                int layoutIdValue = media.region != null ? media.region.layout.layoutId : 0;

                // Extract the region id from LayoutRegion
                int regionId = 0;
                if (media.region != null && media.region.regionId != null) {
                    try {
                        // Example: a regionId of " 12 " parses to 12, while a non-numeric id
                        // leaves 0.
                        regionId = Integer.parseInt(media.region.regionId.trim());
                    } catch (NumberFormatException e) {
                        // Keep regionId as 0 if parsing fails
                    }
                }

                // The file id fills the Fault's media slot and the media id its widget slot; the
                // Fault is keyed by the uri option, the same key PooledExoVideoMedia.hasContent
                // passes to FaultManager.
                int mediaId = media.getFileId();
                int widgetId = media.getMediaId();
                Fault fault = new Fault(faultCode, faultReason, expiry, regionLoopValue, layoutIdValue, regionId, mediaId, widgetId);
                fault.setKey(media.options.get("uri"));
                FaultManager.putFault(fault);
            }

            AtomicInteger decoderFailures = PlayerApplication.decoderFailures;

            // Only decoder init failures increment this counter, but any error runs the check.
            // Example: the eleventh init failure makes the count 11, which exceeds 10, so the
            // count resets to 0 and one report is sent.
            int failureCount = decoderFailures.get();
            boolean isVideoDecoderErrorThresholdExceeded = failureCount > 10;
            if (isVideoDecoderErrorThresholdExceeded) {
                decoderFailures.set(0);
                XmdsReporter.report(media.player.getApplicationContext(), "Other", "both", "VIDEO_DECODER", "Decoder Failure Threshold Exceeded");
            }

            // After classification the errors are reported, and if the media had started its
            // tickRunnable is posted one second later.
            media.reportErrors();
            if (media.started) {
                media.handler.postDelayed(media.tickRunnable, 1000L);
            }
        } catch (Exception e2) {
            // Exceptions are logged at debug level only and are not passed back to the player.
            Log2.setTag("XFA:ExoVideoMedia").debug("mOnErrorListener: %s, Exception in onError: %s", media.describe(), e2.getMessage());
        }

    }

    /**
     * State 4 either loops or expires the media, and state 3 runs the one-time layout step guarded
     * by prepared. Any exception is logged, and for state 3 the tick is also posted so the media
     * still expires.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        BaseVideoMedia videoMedia = media;
        try {
            Log2.setTag("XFA:ExoVideoMedia").verbose("onPlaybackStateChanged: %s. state: %s", videoMedia.describe(), playbackState);

            if (playbackState == 4) {
                // Looping needs both a positive duration and loop="1"; a positive duration without
                // loop does nothing here.
                if (videoMedia.duration > 0 && videoMedia.options.getOrDefault("loop", "0").equals("1")) {
                    ((ExoPlayerImpl) videoMedia.videoPlayer).seekTo(0L);
                    // Play is re-enabled only if the seek left the player stopped, and mute is
                    // reapplied first.
                    if (!((ExoPlayerImpl) videoMedia.videoPlayer).isPlaying()) {
                        String mute = videoMedia.options.getOrDefault("mute", "0");
                        boolean muted = mute.equals("1");
                        if (muted) {
                            ((ExoPlayerImpl) videoMedia.videoPlayer).mute();
                        }

                        ExoPlayerImpl player = (ExoPlayerImpl) videoMedia.videoPlayer;
                        player.setPlayWhenReady(true);
                    }
                } else if (videoMedia.duration == 0) {
                    // With a duration of 0, the end of the video runs tickRunnable on the UI
                    // thread, matching PooledExoVideoMedia, where duration 0 times the media by
                    // the video's own length.
                    videoMedia.player.runOnUiThread(videoMedia.tickRunnable);
                }
            } else if (playbackState == 3 && videoMedia.isExpired2()) {
                // prepared stops a later ready state, such as after a seek, from laying the view
                // out again.
                if (videoMedia.prepared) {
                    Log2.setTag("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, prepare has already run", videoMedia.describe());
                } else {
                    View view = videoMedia.getView();
                    if (view == null) {
                        // A missing view throws into the catch, which posts the tick so the media
                        // expires.
                        throw new Exception("VideoView is null");
                    }

                    // getDuration() returns a long in milliseconds, which is narrowed to int here.
                    videoMedia.videoDuration = (int) ((ExoPlayerImpl) videoMedia.videoPlayer).getDuration();

                    String mute = videoMedia.options.getOrDefault("mute", "0");
                    boolean muted = mute.equals("1");
                    if (muted) {
                        ((ExoPlayerImpl) videoMedia.videoPlayer).mute();
                    }

                    int width = videoMedia.width;
                    int height = videoMedia.height;
                    int vTop = videoMedia.top;
                    int hLeft = videoMedia.left;

                    String scaleType = videoMedia.options.getOrDefault("scaleType", "aspect");
                    // Aspect scaling fits the video inside the region while keeping its ratio; any
                    // other scaleType keeps the full region size and position.
                    if (scaleType.equals("aspect")) {
                        ExoPlayerImpl player = (ExoPlayerImpl) videoMedia.videoPlayer;
                        player.I();
                        androidx.media3.common.Format format = player.videoFormat;
                        if (format == null) {
                            throw new Exception("No video playing");
                        }
                        int vWidth = format.width;
                        int vHeight = format.height;

                        // Example: a 1920x1080 video in an 800x800 region gives about 1.78 against
                        // 1.0, so the width stays 800, the height becomes 450, and middle
                        // alignment adds 175 to top.
                        float aspectRatio = (float) vWidth / (float) vHeight;
                        float viewRatio = (float) videoMedia.width / (float) videoMedia.height;

                        int outWidth;
                        int outHeight;
                        if (aspectRatio > viewRatio) {
                            outWidth = videoMedia.width;
                            outHeight = Math.round(outWidth / aspectRatio);

                            String valign = videoMedia.options.getOrDefault("valign", "middle");
                            if (valign.equals("middle")) {
                                vTop += Math.round((videoMedia.height - outHeight) / 2.0f);
                            } else if (valign.equals("bottom")) {
                                vTop += videoMedia.height - outHeight;
                            }
                        } else {
                            // Example: a 1080x1920 video in a 1920x1080 region gives 0.5625
                            // against about 1.78, so the height stays 1080, the width rounds to
                            // 608, and center alignment adds 656 to left.
                            outHeight = videoMedia.height;
                            outWidth = Math.round(aspectRatio * outHeight);


                            String align = videoMedia.options.getOrDefault("align", "center");
                            if (align.equals("center")) {
                                hLeft += Math.round((videoMedia.width - outWidth) / 2.0f);
                            } else if (align.equals("right")) {
                                hLeft += videoMedia.width - outWidth;
                            }
                        }
                        width = outWidth;
                        height = outHeight;
                    }

                    videoMedia.layoutBounds = new Region(vTop, hLeft, width, height);

                    // prepared is set only after layoutBounds is stored, so a failure above leaves
                    // it false and a later ready state tries the layout again.
                    videoMedia.prepared = true;
                    Log2.setTag("XFA:ExoVideoMedia").verbose("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]",
                            videoMedia.describe(), videoMedia.layoutBounds.describe());

                    Context context = videoMedia.player.getApplicationContext();
                    // The view starts here when no decoder budget is reported or the media has
                    // already started; otherwise this handler leaves it prepared but not started.
                    if (!PlayerSettings.hasDecoderBudget(context) || videoMedia.started) {
                        videoMedia.startExoVideoAfterDelay(view);
                    }

                }
            }
        } catch (Exception e) {
            Log2.setTag("XFA:ExoVideoMedia").debug("onPlaybackStateChanged: %s, state: %s, e: %s", videoMedia.describe(), playbackState, e.getMessage());

            // Expire the media when it failed on becoming ready
            if (playbackState == 3 && videoMedia.player != null && videoMedia.tickRunnable != null) {
                videoMedia.handler.postDelayed(videoMedia.tickRunnable, 1000L);
            }
        }
    }
}
