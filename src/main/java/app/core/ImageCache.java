package app.core;

import bitmaps.CachedBitmap;

/**
 * A shared bitmap cache sized to an eighth of the maximum heap.
 */
public final class ImageCache {
    public static final ImageCache INSTANCE;

    static {
        INSTANCE = new ImageCache();
        // Heap in kilobytes: a 256 MiB heap is 262144 KB, giving a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        INSTANCE.cache = new BitmapCache(cacheSize);
    }

    public BitmapCache cache;

    /**
     * Add a new item to the cache
     */
    public static void put(String key, CachedBitmap cachedBitmap) {
        // An existing entry is kept, and the new bitmap is not marked as cached.
        if (INSTANCE.cache.get(key) == null) {

            cachedBitmap.setCached(true);
            INSTANCE.cache.put(key, cachedBitmap);
        }
    }

    /**
     * @return double the hit rate
     */
    public static double hitRate() {
        // Before any lookup this is 0.0 / 0, which yields NaN.
        return (1.0 * INSTANCE.cache.hitCount()) / (INSTANCE.cache.hitCount() + INSTANCE.cache.missCount());
    }

}
