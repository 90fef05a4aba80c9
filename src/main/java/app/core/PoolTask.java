/*
 * Runs one background job per kind. Kinds 0 to 4 each post a single event to the default EventBus,
 * with kinds 0 and 2 both posting RefreshEvent. Every other kind sweeps PlayerPool for idle
 * players: it picks eviction candidates while holding PlayerPool.lock and releases them after
 * leaving it. The sweep reschedules itself through PlayerPool.scheduleEviction only while a
 * younger idle player remains.
 */
package app.core;

import java.util.Iterator;
import java.util.LinkedList;

import de.greenrobot.event.EventBus;
import app.events.ScreenShotExternalEvent;
import app.events.RefreshEvent;
import app.events.RegionExpiredEvent;
import app.events.StatusEvent;
import app.media.PlayerPool;
import app.media.PooledPlayer;
import uk.org.galrivio.log.Log2;

/**
 * 定时与后台任务，由 kind 区分。
 */
public final class PoolTask implements Runnable {
    public final int kind;

    public PoolTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                EventBus.getDefault().post(new RefreshEvent());
                break;

            case 1: // splash
                EventBus.getDefault().post(new RegionExpiredEvent(0, ScheduleItem.forSplash(), "splash"));
                break;

            case 2:
                EventBus.getDefault().post(new RefreshEvent());
                break;

            case 3:
                EventBus.getDefault().post(new StatusEvent());
                break;

            case 4:
                EventBus.getDefault().post(new ScreenShotExternalEvent("/sdcard/Pictures/screen.jpg"));
                break;

            default: // 回收空闲 5 分钟以上的播放器（保留一个）
                long now = System.currentTimeMillis();
                LinkedList<PooledPlayer> toEvict = new LinkedList<>();
                boolean hasRemaining = false;
                int retained = 0;
                synchronized (PlayerPool.lock) {
                    Iterator it = PlayerPool.pool.iterator();
                    while (it.hasNext()) {
                        PooledPlayer pp = (PooledPlayer) it.next();
                        if (pp.inUse) continue;
                        // 300000 ms is five minutes; the first expired idle player met in pool
                        // order is kept and later expired ones are evicted, so three players idle
                        // for six minutes give one kept and two evicted.
                        if (now - pp.lastReleasedAt >= 300000L) {
                            if (retained < 1) {
                                retained++;
                                continue;
                            }
                            pp.evicted = true;
                            // Removed through the iterator while still holding the lock, after
                            // being flagged as evicted.
                            it.remove();
                            toEvict.add(pp);
                        } else {
                            hasRemaining = true;
                        }
                    }
                }
                // Release and recycle run outside the lock; a failing release is only logged, and
                // the view is still recycled.
                for (PooledPlayer pp : toEvict) {
                    try { pp.player.release(); } catch (Exception e) {
                        Log2.setTag("VideoPlayerPool").error("ttl: error releasing player: %s", e.getMessage());
                    }
                    pp.view.recycle();
                }
                // Logs only when something was evicted or a younger idle player remains, and reads
                // the pool size under the lock.
                if (!toEvict.isEmpty() || hasRemaining) {
                    synchronized (PlayerPool.lock) {
                        Log2.setTag("VideoPlayerPool").info("ttl: evicted=%d, pool size=%d",
                                toEvict.size(), PlayerPool.pool.size());
                    }
                }
                // The kept expired player does not set hasRemaining, so a pool holding only
                // in-use, expired or kept players gets no further sweep from here.
                if (hasRemaining) PlayerPool.scheduleEviction();
                break;
        }
    }
}
