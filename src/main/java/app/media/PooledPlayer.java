package app.media;

import v0.b0_2;

/** A pooled player + view pair. */
public final class PooledPlayer {
    /**
     * In the pool code, inUse, evicted and lastReleasedAt are written under PlayerPool.lock.
     */
    public final b0_2 player;
    public final PooledTextureView view;
    public boolean inUse;
    public boolean evicted;
    public long lastReleasedAt;

    public PooledPlayer(b0_2 player, PooledTextureView view) {
        this.player = player;
        this.view = view;
    }
}
