/*
 * Keeps CachedBitmap entries in an LruCache, measuring each entry in kilobytes, and clears an
 * entry's cached flag whenever it leaves the cache.
 */
package app.core;

import android.util.LruCache;

import bitmaps.CachedBitmap;

public final class BitmapCache extends LruCache<String, CachedBitmap> {

    @Override
    public int sizeOf(String key, CachedBitmap cachedBitmap) {
        // Integer division truncates, so a bitmap of 1500 bytes counts as 1 and one under 1024
        // bytes counts as 0 against maxSize.
        return cachedBitmap.getBitmap().getByteCount() / 1024; // size in kilobytes
    }

    @Override
    public void entryRemoved(boolean evicted, String key, CachedBitmap oldValue, CachedBitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);

        oldValue.setCached(false); // no longer held by the cache

    }

    /**
     * maxSize is in kilobytes to match sizeOf.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
