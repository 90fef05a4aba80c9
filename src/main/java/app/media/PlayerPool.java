package app.media;

import android.os.Handler;
import android.os.Looper;

import app.core.PoolTask;

import java.util.Iterator;
import java.util.LinkedList;

import uk.org.galrivio.log.Log2;

/**
 * Pool of reusable player and view pairs.
 */
public abstract class PlayerPool {

    // --- Configuration ---
    private static final long IDLE_MS = 301_000L;

    public static int maxPlayers = 1;

    /**
     * Number for the next entry's decoder log name; read and bumped under lock.
     */
    public static int nextId = 0;

    // --- Pool state (guarded by lock) ---
    public static final Object lock = new Object();
    /**
     * Membership and order change only under lock.
     */
    public static final LinkedList<PooledPlayer> pool = new LinkedList<>();
    public static Handler handler;

    public static final PoolTask evictTask = new PoolTask(5);

    /**
     * Evict every idle pool entry. Entries in use are skipped.
     *
     * Returns the number of entries actually evicted.
     */
    public static int drainIdle() {
        // Entries are collected under the lock and closed after it is released, so closing a
        // player never holds the lock.
        LinkedList<PooledPlayer> toClose = new LinkedList<>();
        synchronized (lock) {
            Iterator<PooledPlayer> it = pool.iterator();
            while (it.hasNext()) {
                PooledPlayer p = it.next();
                // In-use entries stay in the pool, so drainIdle never closes a player that is in
                // use.
                if (p.inUse) continue;
                // Marked evicted so a later evict or release through its handle does nothing.
                p.evicted = true;
                it.remove();
                toClose.add(p);
            }
        }
        // Close outside the lock.
        for (PooledPlayer p : toClose) {
            try {
                p.player.release();
            } catch (Exception e) {
                Log2.setTag("VideoPlayerPool").error("drainIdle: error releasing player: %s", e.getMessage());
            }
            p.view.releaseRetained();
        }
        if (!toClose.isEmpty()) {
            Log2.setTag("VideoPlayerPool").debug("drainIdle: released %d, pool size=%d", toClose.size(), pool.size());
        }
        return toClose.size();
    }

    public static int releaseAll() {
        return drainIdle();
    }

    public static void scheduleEviction() {
        // Created lazily on the main looper, so evictTask always runs on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Only one eviction stays pending; releases at 0 s and 200 s give a single drain at 501 s.
        handler.removeCallbacks(evictTask);
        handler.postDelayed(evictTask, IDLE_MS);
    }

}
