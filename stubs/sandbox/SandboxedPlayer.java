// Stand-in for a set-top box vendor's in-process media player SDK: plays a uri through android.media.MediaPlayer on a SurfaceView and reports to listeners on the main looper.
package sandbox;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SandboxedPlayer {
    /** Player events. */
    public interface Listener {
        /** The media opened with the "open" command is ready; playback starts. */
        void onPrepared();

        void onStarted();

        void onEnded();

        /** Playback failed: event "ERROR" (or "DECRYPTION_FAIL"), data holds "message", "what", "extra". */
        void onError(String event, Bundle data);
    }

    /** The SDK engine of one player: it runs in this process, so it is ready once asked. */
    public final class Engine {
        private final List<PrepareListener> pending = new ArrayList<>();

        /** Prepares the engine; the listener hears onPrepared on the main looper unless removed first. */
        public void prepare(Context context, final PrepareListener listener) {
            synchronized (pending) {
                pending.add(listener);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boolean wanted;
                    synchronized (pending) {
                        wanted = pending.remove(listener);
                    }
                    if (!wanted) {
                        return;
                    }
                    if (released) {
                        Bundle data = new Bundle();
                        data.putString("message", "player released");
                        listener.onError("ERROR", data);
                    } else {
                        listener.onPrepared();
                    }
                }
            });
        }

        public void removeListener(PrepareListener listener) {
            synchronized (pending) {
                pending.remove(listener);
            }
        }
    }

    /** Told when the engine is ready or failed. */
    public interface PrepareListener {
        void onPrepared();

        void onError(String event, Bundle data);
    }

    private static final AtomicInteger nextPlayerId = new AtomicInteger(1);

    public final Engine engine = new Engine();
    /** The context that owns the player. */
    public Context player;
    public final Object listenerLock = new Object();
    public final Collection<Listener> listeners = new ArrayList<>();
    public final int playerId = nextPlayerId.getAndIncrement();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private boolean prepared;
    private boolean completed;
    private boolean released;
    private boolean muted;
    private float volume = 1f;

    public SandboxedPlayer(Context context, SurfaceView surfaceView) {
        if (context == null || surfaceView == null) {
            throw new IllegalArgumentException("context and surface are required");
        }
        this.context = context;
        this.player = context;
        this.surfaceView = surfaceView;
    }

    public void setListener(Listener listener) {
        synchronized (listenerLock) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Runs a command: type "player" with action "open" (string "uri", bundle "options" with
     * "loop_on_end" and "mute_when_open"), "play", "pause" or "reset".
     */
    public void sendCommand(Bundle command) {
        if (released || command == null || !"player".equals(command.getString("type"))) {
            return;
        }
        String action = command.getString("action", "");
        switch (action) {
            case "open":
                Bundle options = command.getBundle("options");
                open(command.getString("uri"), options != null ? options : new Bundle());
                break;
            case "play":
                if (prepared) {
                    mediaPlayer.start();
                }
                break;
            case "pause":
                if (prepared && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;
            case "reset":
                closeMedia();
                break;
            default:
                break;
        }
    }

    public void release() {
        released = true;
        closeMedia();
        synchronized (listenerLock) {
            listeners.clear();
        }
        handler.removeCallbacksAndMessages(null);
    }

    public void seekTo(long positionMs) {
        if (!prepared) {
            return;
        }
        mediaPlayer.seekTo((int) positionMs);
        if (completed) {
            completed = false;
            mediaPlayer.start();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public PlaybackInfo getPlaybackInfo() {
        if (!prepared) {
            return new PlaybackInfo(0L, 0L, false);
        }
        int duration = mediaPlayer.getDuration();
        return new PlaybackInfo(Math.max(0, duration), mediaPlayer.getCurrentPosition(), mediaPlayer.isPlaying());
    }

    public TrackList getTracks() {
        List<Bundle> tracks = new ArrayList<>();
        if (prepared && mediaPlayer.getVideoWidth() > 0) {
            Bundle video = new Bundle();
            video.putString("type", "video");
            video.putInt("width", mediaPlayer.getVideoWidth());
            video.putInt("height", mediaPlayer.getVideoHeight());
            tracks.add(video);
        }
        return new TrackList(tracks, tracks.isEmpty() ? -1 : 0);
    }

    private void open(String uriString, Bundle options) {
        closeMedia();
        if (uriString == null) {
            dispatchError("no uri given", 0, 0);
            return;
        }
        uri = Uri.parse(uriString);
        if (options.getBoolean("mute_when_open", false)) {
            muted = true;
        }
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setLooping(options.getBoolean("loop_on_end", false));
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p != mediaPlayer) {
                    return;
                }
                prepared = true;
                applyVolume();
                dispatch(0);
                p.start();
                dispatch(1);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == mediaPlayer) {
                    completed = true;
                    dispatch(2);
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == mediaPlayer) {
                    dispatchError("media player error", what, extra);
                }
                return true;
            }
        });
        try {
            mp.setDataSource(context, uri);
            SurfaceHolder holder = surfaceView.getHolder();
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                mp.setDisplay(holder);
            } else if (holder != null) {
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder h) {
                        if (mp == mediaPlayer) {
                            mp.setDisplay(h);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder h) {
                        if (mp == mediaPlayer) {
                            mp.setDisplay(null);
                        }
                    }
                });
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            dispatchError("cannot open source: " + e.getMessage(), 0, 0);
        }
    }

    private void closeMedia() {
        prepared = false;
        completed = false;
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            try {
                mp.release();
            } catch (RuntimeException e) {
                // Already released.
            }
        }
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float v = muted ? 0f : volume;
            try {
                mediaPlayer.setVolume(v, v);
            } catch (RuntimeException e) {
                // Not yet initialised: applied once prepared.
            }
        }
    }

    private List<Listener> snapshot() {
        synchronized (listenerLock) {
            return new ArrayList<>(listeners);
        }
    }

    /** 0 prepared, 1 started, 2 ended. */
    private void dispatch(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : snapshot()) {
                    if (event == 0) {
                        listener.onPrepared();
                    } else if (event == 1) {
                        listener.onStarted();
                    } else {
                        listener.onEnded();
                    }
                }
            }
        });
    }

    private void dispatchError(String message, int what, int extra) {
        final Bundle data = new Bundle();
        data.putString("message", message);
        data.putInt("what", what);
        data.putInt("extra", extra);
        closeMedia();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (Listener listener : snapshot()) {
                    listener.onError("ERROR", data);
                }
            }
        });
    }
}
