/*
 * Runs one video widget in one of two ways chosen by the constructor's variant: variant 0 drives
 * an ExoPlayer rendering into a SurfaceView or TextureView, and any other variant drives a
 * VideoView or a scaling texture video view. setReady may create the view early on the UI thread,
 * and start2 creates it if that did not happen. start2 then starts playback once preparation is
 * done and arms a start check on expiryHandler. startExoVideoView or startVideoView makes the view
 * visible, seeks, starts playback and sets the timing. stop and preDestroy clear the shared flags
 * and release the player through destroyExoView or destroyVideoView. Several Object fields hold
 * different types per variant, so each path must cast them as its own branch assigned them.
 */
package app.media;

import androidx.media3.common.MediaItem;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.exoplayer.ComponentListener;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.video.VideoDecoderGLSurfaceView;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.google.common.collect.ImmutableList;
import com.sprylab.android.widget.TextureVideoView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.core.Region;
import listener.VideoErrorListener;
import listener.VideoPreparedListener;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.ScalingTextureVideoView;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Video media shared by the ExoPlayer implementation (variant 0) and the VideoView
 * implementation (variant 1).
 */
public abstract class BaseVideoMedia extends MediaWidget {
   /**
    * Position and size of the widget's area, used as the layout parameters or animator bounds when
    * the view is shown.
    */
   public Region          layoutBounds;
   public Handler         expiryHandler;
   public Handler         completionHandler;
   public Uri             videoUri;
   // ExoPlayer: the player; VideoView: a weak reference to the texture video view
   public Object          videoPlayer;
   // ExoPlayer: the SurfaceView; VideoView: a weak reference to the VideoView
   public Object          videoView;
   /**
    * 0 selects the ExoPlayer path; every other value selects the VideoView path, because each
    * switch treats all non-zero values alike.
    */
   public final int       variant;
   /**
    * Guard for setReady. It is set on the first preload and cleared only by stop, so a second
    * preload before a stop does nothing.
    */
   public boolean         preLoadCalled      = false;
   /**
    * True when setReady has queued view creation on the UI thread; start2 then skips creating the
    * view itself.
    */
   public boolean         viewCreatePending  = false;
   public boolean         viewCreated        = false;
   public boolean         started            = false;
   public boolean         videoStarted       = false;
   public boolean         prepared           = false;
   public boolean         prepareFailed      = false;
   /**
    * Video length in milliseconds, used to clamp the seek position, to time the completion check
    * and to compute endTime.
    */
   public int             videoDuration      = 0;
   // ExoPlayer: the start check; VideoView: the completion check
   public final Runnable  startTimeoutRunnable;
   // ExoPlayer: the completion check; VideoView: the completion listener
   public final Object    completionListener;
   // ExoPlayer: Boolean, true for a stream (PlayerVideoWidget); VideoView: the error listener
   public Object          errorListener;
   /**
    * Start offset in milliseconds. start2 resets it to 0, so the start methods seek only if it is
    * changed in between.
    */
   public long            seekPosition       = 0L;
   // ExoPlayer: the player listener; VideoView: the prepared listener
   public final Object    preparedListener;
   public final Runnable  createViewRunnable;
   // ExoPlayer: the TextureView; VideoView: the start check
   public Object          textureView;

   /**
    * Builds the variant's listeners and runnables once. The final fields then stay fixed for the
    * object's lifetime and can be removed from handlers later by identity. For variant 1,
    * textureView is assigned here and is never replaced, because that variant's create method
    * stores its views in videoPlayer and videoView instead.
    */
   public BaseVideoMedia(int variant) {
      this.variant = variant;
      switch (variant) {
         case 1:
            this.textureView = new VideoExpiryCheck(this, 0);
            this.startTimeoutRunnable = new VideoExpiryCheck(this, 1);
            this.completionListener = new CompletionListener(this, 1);
            this.errorListener = new VideoErrorListener(this, 1);
            this.preparedListener = new VideoPreparedListener(this, 1);
            this.createViewRunnable = new VideoExpiryCheck(this, 2);
            break;
         default:
            this.startTimeoutRunnable = new ExoVideoExpiryCheck(this, 0);
            this.completionListener = new ExoVideoExpiryCheck(this, 1);
            this.errorListener = Boolean.FALSE;
            this.preparedListener = new ExoVideoEventListener(this);
            this.createViewRunnable = new ExoVideoExpiryCheck(this, 2);
            break;
      }
   }

   @Override
   public final void setReady() {
      // Both branches differ only in their log tag and run the same preload steps.
      switch (variant) {
         case 0:
            Log2.setTag("XFA:ExoVideoMedia").verbose("preLoad: %s", describe());
            // A widget that is still visible has not finished stopping, so the preload is only
            // recorded in preloadRequested instead of resetting state under a live view.
            if (visible) {
               Log2.setTag("XFA:ExoVideoMedia").verbose("preLoad: still stopping %s", describe());
               preloadRequested = true;
            } else if (preLoadCalled) {
               Log2.setTag("XFA:ExoVideoMedia").verbose("preLoad: has already been called. %s", describe());
            } else {
               // Fresh state for a new play cycle; preLoadCalled is set last so a repeated call
               // takes the branch above.
               started = false;
               viewCreatePending = false;
               viewCreated = false;
               videoStarted = false;
               prepared = false;
               prepareFailed = false;
               preLoadCalled = true;
               // The decoder is pre-created only when the settings allow more than one decoder and
               // the media is not heavy. Otherwise start2 creates the view later, because
               // viewCreatePending stays false.
               if (PlayerSettings.hasDecoderBudget(player.getApplicationContext()) && !isHeavy()) {
                  viewCreatePending = true;
                  Log2.setTag("XFA:ExoVideoMedia")
                          .verbose("preLoad: use multiple decoders, calling create video. %s", describe());
                  player.runOnUiThread(createViewRunnable);
               } else {
                  Log2.setTag("XFA:ExoVideoMedia")
                          .verbose("preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                  PlayerSettings.hasDecoderBudget(player.getApplicationContext()), heavy, describe());
               }
               // The widget is marked ready in both the pre-create and the deferred case.
               ready = true;
            }
            return;
         default:
            Log2.setTag("XFA:VideoMedia").verbose("preLoad: %s", describe());
            if (visible) {
               Log2.setTag("XFA:VideoMedia").verbose("preLoad: still stopping %s", describe());
               preloadRequested = true;
            } else if (preLoadCalled) {
               Log2.setTag("XFA:VideoMedia").verbose("preLoad: has already been called. %s", describe());
            } else {
               started = false;
               viewCreatePending = false;
               viewCreated = false;
               videoStarted = false;
               prepared = false;
               prepareFailed = false;
               preLoadCalled = true;
               if (PlayerSettings.hasDecoderBudget(player.getApplicationContext()) && !isHeavy()) {
                  viewCreatePending = true;
                  Log2.setTag("XFA:VideoMedia")
                          .verbose("preLoad: use multiple decoders, calling create video. %s", describe());
                  player.runOnUiThread(createViewRunnable);
               } else {
                  Log2.setTag("XFA:VideoMedia")
                          .verbose("preLoad: not pre-creating decoder (multipleDecoders=%s, heavy=%s). %s",
                                  PlayerSettings.hasDecoderBudget(player.getApplicationContext()), heavy, describe());
               }
               ready = true;
            }
            return;
      }
   }

   @Override
   public final void start2(int position) {
      switch (variant) {
         case 0:
            Log2.setTag("XFA:ExoVideoMedia").verbose("start: Video %s start on position %s", describe(), 0);
            // For both variants the order is: prepareStart first, then started, then either a
            // quick expiry or view creation followed by the 5000 ms start check.
            prepareStart();
            started = true;
            if (prepareFailed) {
               Log2.setTag("XFA:ExoVideoMedia")
                       .debug("start: %s, prepare has already failed, so expire forthwith", describe());
               // A preload whose preparation already failed expires the widget through
               // tickRunnable 1000 ms later instead of trying to play.
               handler.postDelayed(tickRunnable, 1000L);
            } else {
               seekPosition = 0;
               // No early creation was queued by setReady, so the view and player are created now.
               if (!viewCreatePending) {
                  createExoView();
               } else if (prepared && !videoStarted) {
                  startExoVideoAfterDelay(getView());
               } else {
                  Log2.setTag("XFA:ExoVideoMedia").verbose("start: Waiting for onPrepare to finish: %s", describe());
               }
               // A new Handler is made on each start, and destroyExoView cancels the check through
               // this same reference. If no start happens within 5000 ms, the start check runs.
               expiryHandler = new Handler();
               expiryHandler.postDelayed(startTimeoutRunnable, 5000L);
            }
            return;
         default:
            Log2.setTag("XFA:VideoMedia").verbose("start: Video %s start on position %s", describe(), 0);
            prepareStart();
            started = true;
            if (prepareFailed) {
               Log2.setTag("XFA:VideoMedia")
                       .debug("start: %s, prepare has already failed, so expire forthwith", describe());
               handler.postDelayed(tickRunnable, 1000L);
            } else {
               seekPosition = 0;
               if (!viewCreatePending) {
                  createVideoView();
               } else if (prepared && !videoStarted) {
                  startVideoAfterDelay(getView());
               } else {
                  Log2.setTag("XFA:VideoMedia").verbose("start: Waiting for onPrepare to finish: %s", describe());
               }
               expiryHandler = new Handler();
               // For this variant the start check is the object stored in textureView;
               // destroyVideoView removes that same object.
               expiryHandler.postDelayed((VideoExpiryCheck) textureView, 5000L);
            }
            return;
      }
   }

   @Override
   public final void stop() {
      switch (variant) {
         case 0:
            Log2.setTag("XFA:ExoVideoMedia").verbose("stop: %s", describe());
            // All flags return to their initial values so that the next setReady goes through the
            // full preload again. The view is destroyed before super.stop runs.
            preLoadCalled = false;
            started = false;
            viewCreatePending = false;
            viewCreated = false;
            videoStarted = false;
            prepared = false;
            prepareFailed = false;
            destroyExoView();
            super.stop();
            return;
         default:
            Log2.setTag("XFA:VideoMedia").verbose("stop: %s", describe());
            preLoadCalled = false;
            started = false;
            viewCreatePending = false;
            viewCreated = false;
            videoStarted = false;
            prepared = false;
            prepareFailed = false;
            destroyVideoView();
            super.stop();
            return;
      }
   }

   /**
    * Create the ExoPlayer and its surface or texture view
    */
   public void createExoView() {
      // Creates the player and its view, attaches the view's surface, then loads and prepares the
      // video with playback held off. The repeated-call guard works through viewCreated, which is
      // set only at the very end.
      Log2.setTag("XFA:ExoVideoMedia").verbose("createViewVideo: %s", describe());
      if (!isInitialised()) {
         Log2.setTag("XFA:ExoVideoMedia").debug("createViewVideo: %s, Media no longer initialised", describe());
         return;
      }
      if (this.viewCreated) {
         Log2.setTag("XFA:ExoVideoMedia").debug("createViewVideo: %s, already finished", describe());
         return;
      }

      this.ensureHandler();
      DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.player.getApplicationContext());
      // Lets the renderers try another decoder when the first one fails to initialise.
      renderersFactory.enableDecoderFallback = true;
      ExoPlayer.Builder builder = new ExoPlayer.Builder(this.player.getApplicationContext(), renderersFactory);
      // The scaleType option defaults to "aspect", which selects scaling mode 1; any other value
      // selects mode 2.
      if (this.options.get("scaleType", "aspect").equals("aspect")) {
         Assertions.checkState(!builder.buildCalled);
         builder.videoScalingMode = 1;
      } else {
         Assertions.checkState(!builder.buildCalled);
         builder.videoScalingMode = 2;
      }

      // Marking buildCalled before constructing the player makes every later Assertions.checkState
      // on this builder fail, so all builder settings must come before this line.
      Assertions.checkState(!builder.buildCalled);
      builder.buildCalled = true;
      ExoPlayerImpl exoPlayer = new ExoPlayerImpl(builder);
      this.videoPlayer = exoPlayer;
      VideoDecoderLogger decoderLogger = new VideoDecoderLogger(this.describe());
      DefaultAnalyticsCollector analyticsCollector = exoPlayer.analyticsCollector;
      // The decoder logger is registered with the player's analytics collector and receives its
      // events under this widget's description.
      analyticsCollector.listeners.add(decoderLogger);
      // useSurfaceVideoView decides whether videoView or textureView receives the view. getView
      // returns whichever of the two was set, so a later change of the setting does not matter.
      if (PlayerSettings.useSurfaceVideoView) {
         SurfaceView surfaceView = new SurfaceView(this.player.getApplicationContext());
         this.videoView = surfaceView;

         ExoPlayerImpl surfacePlayer = (ExoPlayerImpl) this.videoPlayer;
         surfacePlayer.I();
         if (surfaceView instanceof VideoDecoderGLSurfaceView) {
            surfacePlayer.z();
            surfacePlayer.C(surfaceView);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfacePlayer.R = false;
            surfacePlayer.P = surfaceHolder;
            surfaceHolder.addCallback(surfacePlayer.w);
            Surface surface = surfacePlayer.P.getSurface();
            // The surface is passed on only when it is already valid; otherwise a 0 by 0 size is
            // reported, and the holder callback added above delivers the surface when it appears.
            if (surface != null && surface.isValid()) {
               Rect surfaceFrame = surfacePlayer.P.getSurfaceFrame();
               surfacePlayer.v(surfaceFrame.width(), surfaceFrame.height());
            } else {
               surfacePlayer.v(0, 0);
            }
         } else {
            ComponentListener componentListener = surfacePlayer.w;
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfacePlayer.I();
            // A view without a holder leaves the player with no surface and a 0 by 0 size.
            if (surfaceHolder == null) {
               surfacePlayer.I();
               surfacePlayer.z();
               surfacePlayer.C(null);
               surfacePlayer.v(0, 0);
            } else {
               surfacePlayer.z();
               surfacePlayer.R = true;
               surfacePlayer.P = surfaceHolder;
               // Registering the player's component listener as a SurfaceHolder callback lets the
               // player follow the surface being created, resized or destroyed after this point.
               surfaceHolder.addCallback(componentListener);
               Surface surface = surfaceHolder.getSurface();
               if (surface != null && surface.isValid()) {
                  surfacePlayer.C(surface);
                  Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
                  surfacePlayer.v(surfaceFrame.width(), surfaceFrame.height());
               } else {
                  surfacePlayer.C(null);
                  surfacePlayer.v(0, 0);
               }
            }
         }
      } else {
         TextureView texture = new TextureView(this.player.getApplicationContext());
         this.textureView = texture;

         ExoPlayerImpl texturePlayer = (ExoPlayerImpl) this.videoPlayer;
         texturePlayer.I();
         texturePlayer.z();
         texturePlayer.S = texture;
         // Setting the listener below replaces any listener already on the view, so a warning is
         // logged first.
         if (texture.getSurfaceTextureListener() != null) {
            androidx.media3.common.util.Log.w("ExoPlayerImpl", "Replacing existing SurfaceTextureListener.");
         }

         texture.setSurfaceTextureListener(texturePlayer.w);
         SurfaceTexture surfaceTexture;
         // A TextureView provides a SurfaceTexture only after it is attached to a window. A newly
         // created view normally takes the null branch and receives its surface later through the
         // listener.
         if (texture.isAvailable()) {
            surfaceTexture = texture.getSurfaceTexture();
         } else {
            surfaceTexture = null;
         }

         if (surfaceTexture == null) {
            texturePlayer.C(null);
            texturePlayer.v(0, 0);
         } else {
            // The Surface wrapping the texture is also stored on the player so it can be tied to
            // that texture.
            Surface surface = new Surface(surfaceTexture);
            texturePlayer.C(surface);
            texturePlayer.O = surface;
            texturePlayer.v(texture.getWidth(), texture.getHeight());
         }
      }

      // The view is placed off screen and playback is held off. Preparing then decodes without
      // showing or playing anything until startExoVideoView moves the view into layoutBounds and
      // enables playback.
      this.moveOffScreen();
      ((ExoPlayerImpl) this.videoPlayer).setPlayWhenReady(false);
      ExoPlayerImpl listenedPlayer = (ExoPlayerImpl) this.videoPlayer;
      ExoVideoEventListener eventListener = (ExoVideoEventListener) this.preparedListener;
      // This listener object is the same one passed to videoPlayer in destroyExoView and in the
      // pooled start check.
      listenedPlayer.listeners.add(eventListener);
      MediaItem mediaItem = MediaItem.fromUri(this.videoUri);
      ((ExoPlayerImpl) this.videoPlayer).setMediaItem(mediaItem);
      ((ExoPlayerImpl) this.videoPlayer).prepare();
      // The view joins the scene only after the player is set up. viewCreated is set last, so an
      // early return above leaves creation possible on a later call.
      this.addToScene();
      this.viewCreated = true;
   }

   /**
    * Create the VideoView or the texture video view
    */
   public void createVideoView() {
      // Creates either a VideoView or a scaling texture video view, wires the widget's listeners
      // to it, and sets its video URI. The view is then parked off screen and added to the scene.
      Log2.setTag("XFA:VideoMedia").verbose("createViewVideo: %s", describe());
      if (!isInitialised()) {
         Log2.setTag("XFA:VideoMedia").debug("createViewVideo: %s, Media no longer initialised", describe());
         return;
      }
      if (this.viewCreated) {
         Log2.setTag("XFA:VideoMedia").debug("createViewVideo: %s, already finished", describe());
         return;
      }

      if (PlayerSettings.useSurfaceVideoView) {
         VideoView surfaceVideoView;
         // For the default "aspect" scaleType a plain VideoView is used; any other scaleType uses
         // the stretching subclass.
         if (this.options.get("scaleType", "aspect").equals("aspect")) {
            surfaceVideoView = new VideoView(this.player.getApplicationContext());
         } else {
            surfaceVideoView = new StretchVideoView(this.player.getApplicationContext());
         }
         // Only a weak reference is kept, so getView returns null once the view is no longer
         // strongly held elsewhere.
         this.videoView = new WeakReference<>(surfaceVideoView);
         this.ensureHandler();
         surfaceVideoView.setOnCompletionListener((CompletionListener) this.completionListener);
         surfaceVideoView.setOnErrorListener((VideoErrorListener) this.errorListener);
         surfaceVideoView.setOnPreparedListener((VideoPreparedListener) this.preparedListener);
         // Completion, error and prepared listeners are set before the URI. The view starts
         // opening the video once the URI is set, so any callback from that step already reaches
         // this widget.
         surfaceVideoView.setVideoURI(this.videoUri);
      } else {
         ScalingTextureVideoView textureVideoView = new ScalingTextureVideoView(this.player.getApplicationContext(), null);
         this.videoPlayer = new WeakReference<>(textureVideoView);
         // For the default "aspect" scaleType the texture view keeps its own measuring; any other
         // value turns on the measure override.
         if (!this.options.get("scaleType", "aspect").equals("aspect")) {
            textureVideoView.setOverrideOnMeasure(true);
         }

         this.ensureHandler();
         textureVideoView.setOnCompletionListener((CompletionListener) this.completionListener);
         textureVideoView.setOnErrorListener((VideoErrorListener) this.errorListener);
         textureVideoView.setOnPreparedListener((VideoPreparedListener) this.preparedListener);
         textureVideoView.setVideoURI(this.videoUri);
      }

      this.moveOffScreen();
      this.addToScene();
      this.viewCreated = true;
   }

   /**
    * Release the ExoPlayer and drop its views
    */
   public void destroyExoView() {
      // Cancels pending checks, detaches and releases the player, and clears the view fields.
      // getView then returns null, and hasView returns false for this variant.
      Log2.setTag("XFA:ExoVideoMedia").verbose("destroyView: %s", describe());

      try {
         // Removing the exact runnable objects posted by start2 and startExoVideoView stops those
         // checks from firing after the widget has been torn down.
         if (this.expiryHandler != null) {
            this.expiryHandler.removeCallbacks(this.startTimeoutRunnable);
            this.expiryHandler = null;
         }

         if (this.completionHandler != null) {
            this.completionHandler.removeCallbacks((ExoVideoExpiryCheck) this.completionListener);
            this.completionHandler = null;
         }

         if (this.videoPlayer != null) {
            ((ExoPlayerImpl) this.videoPlayer).removeListener((ExoVideoEventListener) this.preparedListener);
            ExoPlayerImpl exoPlayer = (ExoPlayerImpl) this.videoPlayer;
            exoPlayer.I();
            exoPlayer.audioFocusManager.updateAudioFocus(1, exoPlayer.getPlayWhenReady());
            exoPlayer.stopInternal(null);
            ImmutableList cues = ImmutableList.of();
            long positionUs = exoPlayer.playbackInfo.positionUs;
            new CueGroup(cues);
            ExoPlayerImpl surfacePlayer = (ExoPlayerImpl) this.videoPlayer;
            surfacePlayer.I();
            surfacePlayer.z();
            surfacePlayer.C(null);
            surfacePlayer.v(0, 0);
            ((ExoPlayerImpl) this.videoPlayer).release();
            this.removeFromScene();
            this.videoPlayer = null;
         }

         if (this.videoView != null) {
            this.videoView = null;
         }

         if (this.textureView != null) {
            this.textureView = null;
         }
      } catch (Exception e) {
         Log2.setTag("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
      }
   }

   /**
    * Stop and drop the video views
    */
   public void destroyVideoView() {
      // Each weak reference that is present removes the widget from the scene and is cleared. The
      // pending start and completion checks are then cancelled.
      Log2.setTag("XFA:VideoMedia").verbose("destroyView: %s", describe());

      try {
         // For this variant videoPlayer holds the weak reference to the texture video view, set by
         // createVideoView.
         Reference textureReference = (WeakReference) this.videoPlayer;
         if (textureReference != null) {
            TextureVideoView textureVideoView = (ScalingTextureVideoView) textureReference.get();
            if (textureVideoView != null && textureVideoView.isPlaying()) {
               textureVideoView.e();
            }

            this.removeFromScene();
            ((WeakReference) this.videoPlayer).clear();
            this.videoPlayer = null;
         }

         Reference videoReference = (WeakReference) this.videoView;
         if (videoReference != null) {
            VideoView surfaceVideoView = (VideoView) videoReference.get();
            // Playback is stopped only when the view still exists and is playing; an already
            // collected view is simply dropped.
            if (surfaceVideoView != null && surfaceVideoView.isPlaying()) {
               surfaceVideoView.stopPlayback();
            }

            this.removeFromScene();
            ((WeakReference) this.videoView).clear();
            this.videoView = null;
         }

         // These removals match the posts made in start2 (the object held in textureView) and in
         // startVideoView (the object held in startTimeoutRunnable).
         if (this.expiryHandler != null) {
            this.expiryHandler.removeCallbacks((VideoExpiryCheck) this.textureView);
            this.expiryHandler = null;
         }

         if (this.completionHandler != null) {
            this.completionHandler.removeCallbacks((VideoExpiryCheck) this.startTimeoutRunnable);
            this.completionHandler = null;
         }

      } catch (Exception e) {
         Log2.setTag("XFA:VideoMedia").error("destroyView: %s, error: %s", describe(), e.getMessage());
      }
   }

   /**
    * Show the ExoPlayer view and start playback
    */
   public void startExoVideoView(final View view) {
      Log2.setTag("XFA:ExoVideoMedia").verbose("startVideo called: %s", describe());
      // Marks playback as begun, positions the view, applies a valid seek, and enables
      // playWhenReady. It then sets the timing from the video's own length or hands the timing to
      // the parent.
      this.videoStarted = true;
      // A duration of 0 means the widget's length comes from the video. A fallback completion
      // check is then posted after the video length plus 23000 ms; for example, a 60000 ms video
      // is checked after 83000 ms.
      if (this.duration == 0) {
         this.completionHandler = new Handler();
         long overrun = this.videoDuration + 20000;
         this.completionHandler.postDelayed((ExoVideoExpiryCheck) this.completionListener, overrun + 3000L);
      }

      boolean animated = this.hasTransIn();
      // If the transition animator cannot be built or started, the view is placed directly at
      // layoutBounds instead.
      if (animated) {
         try {
            this.options.createAnimator(this.region.layout.size, view, this.layoutBounds, "transIn", "transInDuration", "transInDirection").start();
         } catch (Exception e) {
            animated = false;
         }
      }

      if (!animated) {
         view.setLayoutParams(new AbsoluteLayout.LayoutParams(this.layoutBounds.width, this.layoutBounds.height, this.layoutBounds.left, this.layoutBounds.top));
      }

      Log2.setTag("XFA:ExoVideoMedia").verbose("startVideoView: %s, seekTo: %s, video duration: %s", this.describe(), this.seekPosition, this.videoDuration);
      long seekTo = this.seekPosition;
      // A seek beyond the video length is dropped. For example, seekPosition 90000 with
      // videoDuration 60000 starts from 0, while 15000 is kept.
      if (seekTo > 0L && seekTo > (long) this.videoDuration) {
         Log2.setTag("XFA:ExoVideoMedia").verbose("startVideoView: %s, reset seekTo greater than video duration", this.describe());
         seekTo = 0L;
      }

      if (!view.isInLayout()) {
         view.requestLayout();
      }

      if (seekTo > 0L) {
         ((ExoPlayerImpl) this.videoPlayer).seekTo(seekTo);
      }

      ((ExoPlayerImpl) this.videoPlayer).setPlayWhenReady(true);
      if (this.duration == 0) {
         long now = SystemClock.uptimeMillis();
         // The end time is the remaining playback: with videoDuration 60000 and seekTo 15000,
         // endTime is now + 45000.
         long end = (long) this.videoDuration + now - seekTo;
         this.startTime = now;
         this.endTime = end;
         this.reportStart();
         this.startChild();
      } else {
         // A fixed widget duration leaves timing to the parent start, which receives the unclamped
         // seekPosition.
         super.start2((int) this.seekPosition);
      }
   }

   /**
    * Show the video view and start playback
    */
   public void startVideoView(final View targetView) {
      Log2.setTag("XFA:VideoMedia").verbose("startVideo called: %s", describe());
      this.videoStarted = true;
      // Same as the ExoPlayer path, with a 13000 ms margin: a 60000 ms video gets its completion
      // check after 73000 ms.
      if (this.duration == 0) {
         this.completionHandler = new Handler();
         long overrun = this.videoDuration + 10000;
         this.completionHandler.postDelayed((VideoExpiryCheck) this.startTimeoutRunnable, overrun + 3000L);
      }

      boolean hasTransIn = this.hasTransIn();
      if (hasTransIn) {
         try {
            this.options.createAnimator(this.region.layout.size, targetView, this.layoutBounds, "transIn", "transInDuration", "transInDirection").start();
         } catch (Exception e) {
            hasTransIn = false;
         }
      }

      if (!hasTransIn) {
         targetView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.layoutBounds.width, this.layoutBounds.height, this.layoutBounds.left, this.layoutBounds.top));
      }

      Log2.setTag("XFA:VideoMedia").verbose("startVideoView: %s, seekTo: %s, video duration: %s", this.describe(), this.seekPosition, this.videoDuration);
      long seekTo = this.seekPosition;
      if (seekTo > 0 && seekTo > videoDuration) {
         Log2.setTag("XFA:VideoMedia").verbose("startVideoView: %s, reset seekTo greater than video duration", this.describe());
         seekTo = 0;
      }

      if (!targetView.isInLayout()) {
         targetView.requestLayout();
      }

      // The view is either a VideoView or, in the else branch, a scaling texture video view. Each
      // is seeked and then started only if it is not already playing, so a repeated call does not
      // restart playback.
      if (targetView instanceof VideoView) {
         if (seekTo > 0) {
            ((VideoView) targetView).seekTo((int) seekTo);
         }

         if (!((VideoView) targetView).isPlaying()) {
            ((VideoView) targetView).start();
         }
      } else {
         if (seekTo > 0) {
            ((ScalingTextureVideoView) targetView).seekTo((int) seekTo);
         }

         TextureVideoView textureVideoView = (ScalingTextureVideoView) targetView;
         if (!textureVideoView.isPlaying()) {
            textureVideoView.start();
         }
      }

      if (this.duration == 0) {
         long now = SystemClock.uptimeMillis();
         long end = (long) this.videoDuration + now - seekTo;
         this.startTime = now;
         this.endTime = end;
         this.reportStart();
         this.startChild();
      } else {
         super.start2((int) this.seekPosition);
      }
   }

   /**
    * Start a view after a potential delay in a post
    */
   public void startExoVideoAfterDelay(final View v) {
      // pausedTime is an uptime in milliseconds. If it is still ahead, the start is posted to run
      // at that uptime; postAtTime uses the same uptimeMillis clock. For example, pausedTime = now
      // + 2000 delays the start by 2 seconds. A zero or past pausedTime starts playback at once.
      if (this.pausedTime > 0L && this.pausedTime > SystemClock.uptimeMillis()) {
         Log2.setTag("XFA:ExoVideoMedia").verbose("startVideoAfterDelay: %s, delay start until %s", this.describe(), this.pausedTime);
         this.handler.postAtTime(new Runnable() {
            public void run() {
               startExoVideoView(v);
            }
         }, this.pausedTime);
         return;
      }
      this.startExoVideoView(v);
   }

   /**
    * Start a view after a potential delay in a post
    */
   public void startVideoAfterDelay(final View v) {
      // Same delay rule as startExoVideoAfterDelay, leading to startVideoView.
      if (this.pausedTime > 0L && this.pausedTime > SystemClock.uptimeMillis()) {
         Log2.setTag("XFA:VideoMedia").verbose("startVideoAfterDelay: %s, delay start until %s", this.describe(), this.pausedTime);
         this.handler.postAtTime(new Runnable() {
            public void run() {
               startVideoView(v);
            }
         }, this.pausedTime);
         return;
      }
      this.startVideoView(v);
   }

   @Override
   public final View getView() {
      switch (variant) {
         case 0:
            // The surface view is preferred when set; otherwise the texture view, which is null
            // before creation and after destroyExoView.
            return this.videoView != null ? (SurfaceView) this.videoView : (TextureView) this.textureView;
         default:
            {
               Reference textureReference = (WeakReference) this.videoPlayer;
               View view;
               // The texture video view's reference is checked first. The VideoView's reference is
               // used only when it is null, since createVideoView sets only one of them.
               if (textureReference != null) {
                  view = (View) textureReference.get();
               } else {
                  Reference videoReference = (WeakReference) this.videoView;
                  view = videoReference != null ? (View) videoReference.get() : null;
               }
               return view;
            }
      }
   }

   @Override
   public final boolean hasView() {
      switch (variant) {
         case 0:
            return this.getView() != null;
         default:
            // Only the references are tested, so this can return true after the referent has been
            // collected, while getView returns null.
            return this.videoPlayer != null || this.videoView != null;
      }
   }

   @Override
   public void markExpired() {
      expired = true;
      // With showFullScreen set to "1" (default "0"), the widget takes the full size of the layout
      // once expired.
      if (options.get("showFullScreen", "0").equals("1")) {
         Region screenBounds = this.region.layout.getSize();
         this.left = screenBounds.left;
         this.top = screenBounds.top;
         this.width = screenBounds.width;
         this.height = screenBounds.height;
      }
   }

   @Override
   public final void preDestroy() {
      switch (variant) {
         case 0:
            Log2.setTag("XFA:ExoVideoMedia").verbose("preDestroy: %s", describe());
            destroyExoView();
            super.preDestroy();
            return;
         default:
            Log2.setTag("XFA:VideoMedia").verbose("preDestroy: %s", describe());
            destroyVideoView();
            super.preDestroy();
            return;
      }
   }
}
