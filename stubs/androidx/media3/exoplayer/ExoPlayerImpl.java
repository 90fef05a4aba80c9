// Stand-in for the media library's player implementation: a small player over android.media.MediaPlayer (states 1 idle, 2 buffering, 3 ready, 4 ended).
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.BasePlayer;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class ExoPlayerImpl extends BasePlayer implements ExoPlayer {
    /** Unknown time (duration before the media is ready). */
    public static final long TIME_UNSET = -9223372036854775807L;

    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** Audio focus: not requested, so the play command follows playWhenReady alone. */
    public static final class AudioFocusManager {
        /**
         * The playback state is ignored and no focus is ever requested or abandoned; the library's
         * audio focus manager does both when audio focus handling is on, and it can also tell the
         * player to wait for the focus callback.
         */
        public int updateAudioFocus(int playbackState, boolean playWhenReady) {
            return playWhenReady ? 1 : -1;
        }
    }

    /** Playback info: the position in microseconds when it was last read. */
    public static final class PlaybackInfo {
        public long positionUs;
    }

    public final Context context;
    /**
     * The factory is kept but never read in this stub, so its decoder-fallback flag has no effect;
     * the library's player builds its renderers from the renderers factory.
     */
    public final DefaultRenderersFactory renderersFactory;
    /**
     * Every listener callback here is posted to the main looper; the library delivers listener
     * events on the player's application looper, which need not be the main one.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DefaultAnalyticsCollector analyticsCollector = new DefaultAnalyticsCollector();
    /** The component listener: follows the surface holder and texture view given. */
    public final ComponentListener w = new ComponentListener(this);
    public final ListenerSet<Player.Listener> listeners = new ListenerSet<>();
    public final AudioFocusManager audioFocusManager = new AudioFocusManager();
    public final PlaybackInfo playbackInfo = new PlaybackInfo();

    /** Surface holder given by the caller, and whether its surface is the video output. */
    public SurfaceHolder P;
    public boolean R;
    /** Texture view given by the caller, and the surface made from its texture. */
    public TextureView S;
    public Surface O;
    /** Video scaling mode: 1 scale to fit, 2 scale to fit with cropping. */
    public int videoScalingMode;
    /** Video format of the current media, once it is ready. */
    public Format videoFormat;

    private MediaPlayer mediaPlayer;
    private MediaItem mediaItem;
    private Object videoOutput;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean prepared;
    private boolean released;
    private float volume = 1f;
    private long pendingSeekMs;
    private long prepareStartMs;
    private int surfaceWidth;
    private int surfaceHeight;

    public ExoPlayerImpl(ExoPlayer.Builder builder) {
        Assertions.checkState(builder.buildCalled);
        this.context = builder.context;
        this.renderersFactory = builder.renderersFactory;
        this.videoScalingMode = builder.videoScalingMode;
    }

    /** Warns when called off the main thread. */
    public void I() {
        // Compares against the main looper and only logs; the library checks the player's
        // application looper and throws IllegalStateException instead when it is set to throw on
        // wrong-thread access.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w("ExoPlayerImpl", "Player is accessed on the wrong thread");
        }
    }

    /** Stops following the texture view and surface holder given before. */
    public void z() {
        if (S != null) {
            if (S.getSurfaceTextureListener() == w) {
                S.setSurfaceTextureListener(null);
            }
            S = null;
        }
        if (P != null) {
            P.removeCallback(w);
            P = null;
        }
    }

    /** Sets the video output: a Surface, a SurfaceHolder, a SurfaceView, or null for none. */
    public void C(Object output) {
        videoOutput = output;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setSurface(surfaceOf(output));
            } catch (RuntimeException e) {
                fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
            }
        }
    }

    /** Notes the size of the video output. */
    public void v(int width, int height) {
        // The size is only stored and no listener hears of it; the library reports a changed
        // surface size to its listeners through onSurfaceSizeChanged.
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /** Sets whether playback runs once the player is ready. */
    public void setPlayWhenReady(boolean play) {
        // No listener is told of this change in the stub, unlike the library, which reports
        // onPlayWhenReadyChanged and, when playing flips, onIsPlayingChanged.
        playWhenReady = play;
        if (mediaPlayer == null || !prepared || state != STATE_READY) {
            return;
        }
        try {
            if (play && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            } else if (!play && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
        }
        getCurrentPosition();
    }

    /** Sets the media to play; a player that is not idle loads it at once. */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        pendingSeekMs = 0L;
        if (state != STATE_IDLE) {
            open();
        }
    }

    /** Prepares the media set with setMediaItem(). */
    public void prepare() {
        if (state != STATE_IDLE || released) {
            return;
        }
        if (mediaItem == null || mediaItem.uri == null) {
            setState(STATE_ENDED);
            return;
        }
        open();
    }

    /** Removes a listener. */
    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    /** Releases the player: it plays no more and calls no listener. */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        z();
        if (O != null) {
            O.release();
            O = null;
        }
        videoOutput = null;
        listeners.clear();
        analyticsCollector.listeners.clear();
        state = STATE_IDLE;
    }

    /** Stops playback and returns to idle; a non-null playback exception is reported. */
    public void stopInternal(Object error) {
        releaseMediaPlayer();
        if (error instanceof PlaybackException) {
            dispatchError((PlaybackException) error);
        }
        setState(STATE_IDLE);
    }

    /** Sends a message to a renderer: type 4 to the video renderer (2) sets the scaling mode. */
    public void sendRendererMessage(int trackType, int messageType, Object payload) {
        if (trackType == 2 && messageType == 4 && payload instanceof Integer) {
            videoScalingMode = (Integer) payload;
            applyScalingMode();
        }
    }

    /** Mutes the audio. */
    public void mute() {
        volume = 0f;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(volume, volume);
            } catch (RuntimeException e) {
                // Released or not yet initialised: the volume applies on the next open.
            }
        }
    }

    /** Duration in milliseconds, or TIME_UNSET before the media is ready. */
    public long getDuration() {
        if (mediaPlayer == null || !prepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    /** Position in milliseconds. */
    public long getCurrentPosition() {
        long position;
        if (mediaPlayer == null || !prepared) {
            position = pendingSeekMs;
        } else if (state == STATE_ENDED) {
            position = Math.max(0L, getDuration());
        } else {
            position = mediaPlayer.getCurrentPosition();
        }
        playbackInfo.positionUs = position * 1000L;
        return position;
    }

    @Override
    public void seekTo(long positionMs) {
        if (mediaPlayer == null || !prepared) {
            pendingSeekMs = positionMs;
            return;
        }
        try {
            mediaPlayer.seekTo((int) positionMs);
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
            return;
        }
        playbackInfo.positionUs = positionMs * 1000L;
        if (state == STATE_ENDED) {
            // Seeking back from the end buffers until the seek completes.
            setState(STATE_BUFFERING);
        }
    }

    @Override
    public boolean isPlaying() {
        // The library also requires that playback is not suppressed; this stub has no suppression
        // reason, so a ready state with playWhenReady set is enough.
        return state == STATE_READY && playWhenReady;
    }

    private void open() {
        releaseMediaPlayer();
        prepared = false;
        videoFormat = null;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    onMediaPrepared();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    setState(STATE_ENDED);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    fail(errorFor(what, extra));
                }
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    onMediaInfo(what);
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp == mediaPlayer && prepared && state == STATE_BUFFERING) {
                    setState(STATE_READY);
                    setPlayWhenReady(playWhenReady);
                }
            }
        });
        // A size change only updates videoFormat and no listener is called, whereas the library
        // reports new video sizes to its listeners through onVideoSizeChanged.
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mp == mediaPlayer && width > 0 && height > 0 && videoFormat != null
                        && (videoFormat.width != width || videoFormat.height != height)) {
                    Format resized = new Format(videoFormat.m, videoFormat.codecs, width, height, videoFormat.frameRate);
                    resized.i = videoFormat.i;
                    videoFormat = resized;
                }
            }
        });
        setState(STATE_BUFFERING);
        prepareStartMs = SystemClock.elapsedRealtime();
        try {
            player.setDataSource(context, mediaItem.uri);
            player.setSurface(surfaceOf(videoOutput));
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (IOException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
        } catch (IllegalArgumentException | SecurityException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException(e.getMessage(), e)));
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(ExoPlaybackException.TYPE_UNEXPECTED, e));
        }
    }

    private void onMediaPrepared() {
        prepared = true;
        // initMs spans the whole asynchronous prepare since open(), and decoderName is the decoder
        // MediaCodecList would pick for the track, not necessarily the one the media player used;
        // the library reports the name and setup time of the decoder it actually initialised.
        final long initMs = SystemClock.elapsedRealtime() - prepareStartMs;
        MediaFormat trackFormat = videoTrackFormat();
        videoFormat = readFormat(trackFormat);
        final String decoderName = decoderFor(trackFormat);
        final Format format = videoFormat;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (AnalyticsListener listener : analyticsCollector.listeners.snapshot()) {
                    if (decoderName != null) {
                        listener.onVideoDecoderInitialized(initMs, decoderName);
                    }
                    if (format != null) {
                        listener.onVideoInputFormatChanged(format, null);
                    }
                }
            }
        });
        applyScalingMode();
        if (pendingSeekMs > 0L) {
            try {
                mediaPlayer.seekTo((int) pendingSeekMs);
            } catch (RuntimeException e) {
                // The seek is dropped; playback starts from the beginning.
            }
            pendingSeekMs = 0L;
        }
        setState(STATE_READY);
        setPlayWhenReady(playWhenReady);
    }

    private void onMediaInfo(int what) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (released) {
                        return;
                    }
                    for (Player.Listener listener : listeners.snapshot()) {
                        listener.onRenderedFirstFrame();
                    }
                    for (AnalyticsListener listener : analyticsCollector.listeners.snapshot()) {
                        listener.onRenderedFirstFrame();
                    }
                }
            });
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_READY) {
            setState(STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING && prepared) {
            setState(STATE_READY);
        }
    }

    /** The video track's format as the media player reports it, or null. */
    private MediaFormat videoTrackFormat() {
        try {
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            if (tracks != null) {
                for (MediaPlayer.TrackInfo track : tracks) {
                    if (track != null && track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                        return track.getFormat();
                    }
                }
            }
        } catch (RuntimeException e) {
            // No track information: the size and type are read from the file below.
        }
        return null;
    }

    /** The video format of the media: size from the player, type and frame rate from the track, else from the file's metadata. */
    private Format readFormat(MediaFormat trackFormat) {
        int width = 0;
        int height = 0;
        try {
            width = mediaPlayer.getVideoWidth();
            height = mediaPlayer.getVideoHeight();
        } catch (RuntimeException e) {
            // Read from the metadata below.
        }
        String mime = null;
        float frameRate = Format.NO_VALUE;
        int bitrate = Format.NO_VALUE;
        if (trackFormat != null) {
            if (trackFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                bitrate = trackFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            }
            mime = trackFormat.getString(MediaFormat.KEY_MIME);
            if (trackFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                try {
                    frameRate = trackFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                } catch (ClassCastException e) {
                    frameRate = trackFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
                }
            }
            if (width <= 0 && trackFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                width = trackFormat.getInteger(MediaFormat.KEY_WIDTH);
                height = trackFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
        }
        if (width <= 0 || height <= 0 || mime == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, mediaItem.uri);
                if (width <= 0 || height <= 0) {
                    width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
                if (mime == null) {
                    mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                }
            } catch (RuntimeException e) {
                // The metadata cannot be read: what is known so far stands.
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    // Nothing to release.
                }
            }
        }
        if (width <= 0 || height <= 0) {
            // Audio only, or a size nothing reports: no video format.
            return null;
        }
        Format format = new Format(mime, null, width, height, frameRate);
        format.i = bitrate;
        return format;
    }

    /** The name of the decoder the device picks for the track, or null. */
    private static String decoderFor(MediaFormat trackFormat) {
        if (trackFormat == null) {
            return null;
        }
        try {
            return new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(trackFormat);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Maps a media player error to the playback exception types. */
    private ExoPlaybackException errorFor(int what, int extra) {
        String detail = "what=" + what + ", extra=" + extra;
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return new ExoPlaybackException(ExoPlaybackException.TYPE_REMOTE, new Exception("Media server died: " + detail));
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new SocketTimeoutException("Timed out: " + detail));
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new IOException("Cannot read media: " + detail));
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                String mime = videoFormat != null ? videoFormat.m : null;
                return new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, new Exception("Decoder init failed: " + mime + ", " + detail));
            default:
                return new ExoPlaybackException(ExoPlaybackException.TYPE_RENDERER, new Exception("Media player error: " + detail));
        }
    }

    /** Reports the error, drops the media player and returns to idle. */
    private void fail(ExoPlaybackException error) {
        releaseMediaPlayer();
        dispatchError(error);
        setState(STATE_IDLE);
    }

    private void dispatchError(final PlaybackException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Player.Listener listener : listeners.snapshot()) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void setState(final int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Player.Listener listener : listeners.snapshot()) {
                    listener.onPlaybackStateChanged(newState);
                }
            }
        });
    }

    private void applyScalingMode() {
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.setVideoScalingMode(videoScalingMode == 2 ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                        : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (RuntimeException e) {
                // The mode applies to video tracks only.
            }
        }
    }

    private void releaseMediaPlayer() {
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException e) {
                // Already released.
            }
        }
    }

    private static Surface surfaceOf(Object output) {
        if (output instanceof Surface) {
            return (Surface) output;
        }
        if (output instanceof SurfaceHolder) {
            return ((SurfaceHolder) output).getSurface();
        }
        if (output instanceof SurfaceView) {
            return ((SurfaceView) output).getHolder().getSurface();
        }
        return null;
    }
}
