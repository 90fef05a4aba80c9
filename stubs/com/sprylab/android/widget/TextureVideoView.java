// Stand-in for the texture video view library: a TextureView that plays a uri through android.media.MediaPlayer.
package com.sprylab.android.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video uri on a TextureView through one android.media.MediaPlayer: setVideoURI opens a
 * player once a Surface exists, or onSurfaceTextureAvailable opens it when the texture arrives. A
 * start or seekTo called before preparation is stored and applied in the prepared callback. The
 * video size the player reports drives onMeasure. e and onSurfaceTextureDestroyed release both the
 * player and the Surface, so playback needs setVideoURI again afterwards.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private Uri uri;
    /** The media player, while a video is open. */
    public MediaPlayer i;
    private Surface surface;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private int videoWidth;
    private int videoHeight;
    /** Called when the video ends. */
    public MediaPlayer.OnCompletionListener p;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        seekWhenPrepared = 0;
        startWhenPrepared = false;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        p = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void start() {
        if (i != null && prepared) {
            i.start();
        } else {
            startWhenPrepared = true;
        }
    }

    public boolean isPlaying() {
        return i != null && prepared && i.isPlaying();
    }

    public void seekTo(int positionMs) {
        if (i != null && prepared) {
            i.seekTo(positionMs);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = positionMs;
        }
    }

    /** Stops playback and releases the media player. */
    public void e() {
        startWhenPrepared = false;
        release();
        releaseSurface();
    }

    private void openVideo() {
        if (surface == null && isAvailable()) {
            // Played again after e(): a new surface on the texture the view still has.
            surface = new Surface(getSurfaceTexture());
        }
        if (uri == null || surface == null) {
            // Opened again once the view has a surface.
            return;
        }
        release();
        MediaPlayer player = new MediaPlayer();
        i = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (videoWidth > 0 && videoHeight > 0) {
                    requestLayout();
                }
                if (seekWhenPrepared != 0) {
                    seekTo(seekWhenPrepared);
                }
                if (startWhenPrepared) {
                    startWhenPrepared = false;
                    mp.start();
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                if (width > 0 && height > 0) {
                    requestLayout();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (p != null) {
                    p.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        try {
            player.setDataSource(getContext(), uri);
            player.setSurface(surface);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            if (onErrorListener != null) {
                onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void release() {
        prepared = false;
        if (i != null) {
            try {
                i.reset();
                i.release();
            } catch (RuntimeException e) {
                // Already released.
            }
            i = null;
        }
    }

    /** Keeps the video's aspect ratio inside the space given. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else if ((long) videoWidth * height < (long) width * videoHeight) {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        releaseSurface();
        surface = new Surface(texture);
        if (i != null) {
            i.setSurface(surface);
        } else {
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        releaseSurface();
        return true;
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
