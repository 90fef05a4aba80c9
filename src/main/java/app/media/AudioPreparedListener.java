package app.media;

import android.media.MediaPlayer;
import android.os.SystemClock;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioMedia media;

    public AudioPreparedListener(final AudioMedia media) {
        this.media = media;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Allocate a start and an end time for the audio to play
        long startTime = SystemClock.uptimeMillis();
        // Uses uptime, so wall-clock changes have no effect; a 30000 ms track prepared at uptime
        // 5000 ends at 35000.
        long endTime = startTime + mediaPlayer.getDuration();

        // Set our start and end time
        media.startTime = startTime;
        media.endTime = endTime;
    }
}
