package bitmaps;

import android.graphics.Bitmap;

/**
 * A decoded image shared through ImageCache. The bitmap is recycled once it is neither held by
 * the cache nor shown by any widget (refCount 0).
 */
public final class CachedBitmap {
    public final Bitmap bitmap;
    /**
     * Number of widgets showing this bitmap. Changed only under this object's monitor.
     */
    public int refCount = 0;
    public boolean cached = false;

    public CachedBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final synchronized void setCached(boolean cached) {
        this.cached = cached;
        recycleIfUnused();
    }

    public final synchronized void release() {
        recycleIfUnused();
    }

    private void recycleIfUnused() {
        if (!cached && refCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
