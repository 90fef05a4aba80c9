/*
 * Plays an audio file through Android's MediaPlayer as a widget with no view of its own.
 * markExpired resolves the "uri" option to a local file and stores its file URI in audioUri;
 * start2 creates the player from that URI, sets completion, looping and volume, and starts
 * playback; stop releases the player. With a duration of 0 the widget ends when the audio
 * completes, and with a fixed duration the inherited start2 times it. If the player cannot be
 * created, start2 logs it, may record a fault, and schedules tickRunnable instead of playing.
 */
package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;

import app.core.FileStorage;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

public final class AudioMedia extends MediaWidget {
    /**
     * Set by markExpired only when the file is available locally, and read by start2 to create the
     * player.
     */
    public Uri audioUri;
    /**
     * Created in start2 and released and set to null in stop, so a second stop does nothing.
     */
    public MediaPlayer mediaPlayer;

    public AudioMedia()
    {
    }

    @Override
    public final void start2(int i)
    {
        Log2.setTag("XFA:Audio").verbose("start: Audio %s start on position %s", new Object[] {
            describe(), 0
        });
        // The error path below and the error listener post on handler.
        ensureHandler();
        // With no region, a parent widget and loop=1, the audio takes the parent's duration
        // instead of its own.
        if (region == null && parentWidget != null && options.getIntOption(0, "loop") == 1)
        {
            duration = parentWidget.duration;
        }
        // MediaPlayer.create returns null when the player cannot be created or prepared, which the
        // next branch handles.
        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), audioUri);
        if (mediaPlayer == null)
        {
            Log2.setTag("XFA:Audio").error("start: %s. MediaPlayer.create returned null for %s", new Object[] {
                describe(), audioUri
            });
            // The fault is keyed by the audio URI, so repeated failures for the same file share
            // one entry.
            if (PlayerSettings.blacklistVideo)
            {
                FaultManager.addExpiringFault(audioUri.toString(), 2001, 300, "Unsupported Audio. MediaPlayer.create returned null.");
            }
            handler.postDelayed(tickRunnable, 1000L);
            return;
        }
        mediaPlayer.setOnErrorListener(new AudioErrorListener(this));
        // Duration 0 means playback length decides the end; any other value goes through the
        // inherited timed start.
        if (duration == 0)
        {
            // No fixed duration: the widget finishes when the audio completes.
            // MediaPlayer.create has already prepared the player, so the times are set at once.
            new AudioPreparedListener(this).onPrepared(mediaPlayer);
            mediaPlayer.setOnCompletionListener(new CompletionListener(this, 0));
            markStarted();
            notifyStarted();
        } else
        {
            super.start2(0);
        }
        onStarted();
        // Looping is only set with a fixed duration, because a looping MediaPlayer never reports
        // completion, which the duration-0 path needs in order to finish.
        if (duration > 0 && options.getOption("loop", "0").equals("1"))
        {
            mediaPlayer.setLooping(true);
        }
        // A missing, empty or unparsable volume gives full volume 1.0; otherwise the parsed value
        // goes to both channels unclamped, so "0.5" plays at half volume on left and right.
        String volumeOption = (String)options.values.get("volume");
        float volume;
        if (!Strings.isNullOrEmpty(volumeOption))
        {
            try
            {
                volume = Float.parseFloat(volumeOption);
            }
            catch (NumberFormatException e)
            {
                volume = 1.0F;
            }
        } else
        {
            volume = 1.0F;
        }
        mediaPlayer.setVolume(volume, volume);
        Log2.setTag("XFA:Audio").verbose("start: Audio %s started", describe());
        // Playback starts last, so listeners, looping and volume are all in place before any sound
        // plays.
        mediaPlayer.start();
    }

    @Override
    public final void stop()
    {
        Log2.setTag("XFA:Audio").verbose("stop: Audio %s stop", describe());
        // isPlaying, stop and reset can throw in some player states; the exception is only logged,
        // and super.stop still runs.
        try
        {
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        catch (Exception exception)
        {
            Log2.setTag("XFA:Audio").verbose("stop: %s. Error stopping audio, e = %s", new Object[] {
                describe(), exception.getMessage()
            });
        }
        super.stop();
    }

    public final boolean shouldAudit()
    {
        return PlayerSettings.isAuditOrDebugLogLevel();
    }

    @Override
    public final View getView()
    {
        return null;
    }

    public final boolean isInteractive()
    {
        return false;
    }

    @Override
    public final boolean hasView()
    {
        return false;
    }

    @Override
    public final boolean hasContent()
    {
        // Reports the flag that markExpired sets through setExpired.
        return isExpired2();
    }

    /**
     * The duration-0 start: the bookkeeping of start2 without its timer, since completion ends
     * the widget. startTime and endTime are already set from the prepared player.
     */
    public final void markStarted()
    {
        reset();
        ensureHandler();
    }

    public final void notifyStarted()
    {
        reportStart();
    }

    /**
     * Children start once the widget has started; with a fixed duration start2 has already
     * started them.
     */
    public final void onStarted()
    {
        if (duration == 0)
        {
            startChild();
        }
    }

    @Override
    public final void markExpired()
    {
        // expired is set on both branches; only setExpired reflects whether the file is present.
        expired = true;
        String s = options.getOptionValue("uri");
        File file = FileStorage.getFile(player, s);
        // The file must be reported available by storage, exist and be a regular file; otherwise
        // audioUri keeps its previous value.
        if (FileStorage.getInstance(player).isAvailable(player, s) && file.exists() && file.isFile())
        {
            audioUri = Uri.parse((new StringBuilder("file://")).append(file.getAbsolutePath()).toString());
            setExpired(true);
            return;
        } else
        {
            setExpired(false);
            return;
        }
    }
}
