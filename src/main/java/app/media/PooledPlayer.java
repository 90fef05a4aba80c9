/*
 * Holds one ExoPlayerImpl with its PooledTextureView, plus the inUse, evicted and
 * last-release-time values the pool code reads and writes.
 */
package app.media;

import androidx.media3.exoplayer.ExoPlayerImpl;

/** A pooled player + view pair. */
public final class PooledPlayer {
    public final ExoPlayerImpl player;
    public final PooledTextureView view;
    public boolean inUse;
    public boolean evicted;
    public long lastReleasedAt;

    public PooledPlayer(ExoPlayerImpl player, PooledTextureView view) {
        this.player = player;
        this.view = view;
    }
}
