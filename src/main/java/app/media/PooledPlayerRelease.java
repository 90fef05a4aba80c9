package app.media;

import android.view.ViewGroup;

import uk.org.galrivio.log.Log2;

/** Handle for giving a pooled player back to the pool or evicting it. */
public final class PooledPlayerRelease {
    public final PooledPlayer pooled;
    /**
     * Shared by evict and release, so only the first of the two calls on a handle does anything.
     */
    public volatile boolean evicting;

    public PooledPlayerRelease(PooledPlayer p) { this.pooled = p; }

    /** Permanently remove the player from the pool and release it. */
    public final void evict() {
        // The volatile flag turns away repeat calls without taking the lock; the evicted check
        // under the lock covers entries already drained by drainIdle.
        if (evicting) return;
        evicting = true;
        synchronized (PlayerPool.lock) {
            if (pooled.evicted) return;
            pooled.evicted = true;
            pooled.inUse = false;
            PlayerPool.pool.remove(pooled);
        }
        // The view is detached and the player released outside the lock; a failure in one step is
        // logged and the next step still runs.
        try {
            ViewGroup parent = (ViewGroup) pooled.view.getParent();
            if (parent != null) {
                parent.removeView(pooled.view);
            }
        } catch (Exception e) {
            Log2.setTag("VideoPlayerPool").error("evict: error detaching view: %s", e.getMessage());
        }
        try {
            pooled.player.release();
        } catch (Exception e) {
            Log2.setTag("VideoPlayerPool").error("evict: error releasing player: %s", e.getMessage());
        }
        pooled.view.releaseRetained();
        Log2.setTag("VideoPlayerPool").verbose("evict: pool size=%d", PlayerPool.pool.size());
    }

    /** The codec is unusable: the player leaves the pool (same as evict). */
    public final void releaseRetained() { evict(); }

    /** Mark available for reuse. */
    public final void release() {
        if (evicting) return;
        evicting = true;
        synchronized (PlayerPool.lock) {
            if (pooled.evicted) return;
            // An entry that is not in use is left as it is.
            if (!pooled.inUse) return;  // already released
            try {
                pooled.player.setPlayWhenReady(false);
            } catch (Exception e) {
                Log2.setTag("VideoPlayerPool").error("release: error pausing player: %s", e.getMessage());
            }
            pooled.inUse = false;
            pooled.lastReleasedAt = System.currentTimeMillis();
            // Each release pushes back the pool's single idle-eviction timer.
            PlayerPool.scheduleEviction();
            Log2.setTag("VideoPlayerPool").verbose("release: pool size=%d", PlayerPool.pool.size());
        }
    }
}
