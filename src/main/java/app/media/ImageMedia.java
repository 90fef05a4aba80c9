/*
 * Shows an image widget whose bitmap is shared through ImageCache under cacheKey, which
 * markExpired builds from the uri option, layout id and region id. setReady looks that key up. On
 * a miss it runs prepareTask on a new thread; on a hit it increments the entry's refCount and
 * posts showTask to the UI thread. start2 handles a start that arrives before or after loading
 * finished, and startImage places the view at bounds, with a transition where one applies. stop
 * and preDestroy both go through destroyView, which detaches the view and decrements and releases
 * the cache entry.
 */
package app.media;

import bitmaps.CachedBitmap;
import app.core.FileStorage;
import app.core.ImageCache;
import app.core.Region;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.lang.ref.WeakReference;

public final class ImageMedia extends MediaWidget {
    /**
     * Null until markExpired runs, so setReady and the cache lookup depend on markExpired having
     * been called first.
     */
    public String cacheKey = null;
    /**
     * Weak reference to the image view: hasView only tests that the reference exists, so getView
     * can still return null after the view is collected.
     */
    public WeakReference viewRef;
    /**
     * Set when a loader thread is started; start2 reads it to avoid starting a second loader for
     * the same widget.
     */
    public boolean preparing = false;
    public boolean prepared = false;
    public boolean started = false;
    /**
     * Set by startImage so that start2 does not lay the view out a second time; setReady and stop
     * clear it together with prepared and started.
     */
    public boolean layoutApplied = false;
    public Region bounds;
    public boolean isBackground;
    public Thread loaderThread = null;
    /**
     * Shared cache entry; its refCount is only changed while holding the entry's own monitor,
     * because setReady and destroyView can run on different threads.
     */
    public CachedBitmap cacheEntry = null;

    /**
     * Fits the bitmap inside the widget's width and height while keeping its aspect ratio, and
     * never enlarges it. Once a scaled copy replaces the input, the input is recycled, so callers
     * must use only the returned bitmap. For a 400x300 widget and a 1600x900 bitmap the ratio is
     * min(0.25, 0.333) = 0.25, giving 400x225. Halving gives 800x450 and then 400x225, which
     * matches the target and is returned.
     */
    public static Bitmap scaleBitmap(ImageMedia imageMedia, Bitmap bitmap) {
        final int width_to_fit = imageMedia.width;
        final int height_to_fit = imageMedia.height;
        final int width2 = bitmap.getWidth();
        final int height2 = bitmap.getHeight();

        final int[] dimensions;
        // A non-positive widget size passes through unchanged, so the positive-size check below
        // fails and the original bitmap is returned.
        if (width_to_fit <= 0 || height_to_fit <= 0) {
            dimensions = new int[]{width_to_fit, height_to_fit};
        } else if (width2 <= 0 || height2 <= 0) {
            dimensions = new int[]{width_to_fit, height_to_fit};
        } else {
            final var ratio = Math.min(width_to_fit / (float) width2, height_to_fit / (float) height2);
            // Math.max keeps each side at least one pixel wide for extreme aspect ratios, where
            // the rounded side could otherwise be 0.
            dimensions = new int[]{Math.max(1, Math.round(width2 * ratio)), Math.max(1, Math.round(height2 * ratio))};
        }

        final var final_w = dimensions[0];
        final var final_h = dimensions[1];
        if (final_w > 0 && final_h > 0) {
            // The bitmap already fits, so it is returned as is rather than scaled up.
            if (width2 <= final_w && height2 <= final_h) return bitmap;

            // Iteratively halve while much larger
            var current = bitmap;
            // Halving in steps only while both sides are at least twice the target keeps every
            // intermediate at least as large as the final size.
            while (current.getWidth() >= final_w * 2 &&
                    current.getHeight() >= final_h * 2) {
                var half = Bitmap.createScaledBitmap(
                        current,
                        current.getWidth() / 2,
                        current.getHeight() / 2,
                        true
                );
                // If the scale returns the source object itself, recycling it would destroy the
                // only copy, so the loop stops here instead.
                if (half == current) break;
                current.recycle();
                current = half;
            }

            if (current.getWidth() == final_w && current.getHeight() == final_h) {
                return current;
            }

            var result = Bitmap.createScaledBitmap(current, final_w, final_h, true);
            // The intermediate is recycled only when a distinct result was created.
            if (result != current) current.recycle();
            return result;
        }

        return bitmap;
    }

    /**
     * With scaleType center (the default), letterboxes content of width x height inside the widget
     * frame; any other scaleType returns the frame unchanged. For an 800x600 frame at top 0, left
     * 0 and content of 1920x1080: 1.778 > 1.333, so height2 = round(800 / 1.778) = 450, and middle
     * alignment adds round(150 / 2) = 75, giving Region(75, 0, 800, 450).
     */
    public static Region computeBounds(ImageMedia imageMedia, int width, int height) {
        int width2 = imageMedia.width;
        int height2 = imageMedia.height;
        int top2 = imageMedia.top;
        int left2 = imageMedia.left;

        if (imageMedia.options.getOrDefault("scaleType", "center").equals("center")) {
            float ratio = width / (float)height;
            float frameRatio = imageMedia.width / (float)imageMedia.height;
            if (ratio > frameRatio) {
                height2 = Math.round(imageMedia.width / ratio);
                // Any valign other than middle or bottom, such as top, leaves top2 at the frame's
                // top.
                String searchVal = imageMedia.options.getOrDefault("valign", "middle");
                if (searchVal.equals("middle")) {
                    top2 += Math.round((imageMedia.height - height2) / 2.0f);
                } else if (searchVal.equals("bottom")) {
                    top2 += (imageMedia.height - height2);
                }
            } else {
                // The content is relatively taller, so the width shrinks instead. For 1080x1920
                // content in 800x600, width2 = round(0.5625 * 600) = 338, and center alignment
                // adds round(462 / 2) = 231 to left2.
                width2 = Math.round(ratio * imageMedia.height);
                String searchVal = imageMedia.options.getOrDefault("align", "center");
                if (searchVal.equals("center")) {
                    left2 += Math.round((imageMedia.width - width2) / 2.0f);
                } else if (searchVal.equals("right")) {
                    left2 += (imageMedia.width - width2);
                }
            }
        }
        return new Region(top2, left2, width2, height2);
    }

    /**
     * Two tasks over this widget, told apart by the second argument: prepareTask runs on loader
     * threads, and showTask is posted to the UI thread.
     */
    public final ImageLoadTask prepareTask = new ImageLoadTask(this, 0);
    public final ImageLoadTask showTask = new ImageLoadTask(this, 1);

    @Override
    public void setReady() {
        Log2.setTag("XFA:Image").verbose("preLoad: %s", describe());

        // While the widget is still visible, the preload is only recorded in preloadRequested, and
        // ready is left unchanged.
        if (visible) {
            Log2.setTag("XFA:Image").verbose("preLoad: %s, still stopping", describe());
            preloadRequested = true;
            return;
        }

        // Clearing these flags makes start2 take its full path for this new preparation.
        prepared = false;
        started = false;
        layoutApplied = false;

        this.cacheEntry = ImageCache.INSTANCE.cache.get(this.cacheKey);
        if (this.cacheEntry == null) {
            Log2.setTag("XFA:Image").info("Not in Cache: %s, %s", this.cacheKey, describe());
            // Load in background thread
            preparing = true;
            loaderThread = new Thread(prepareTask, "PrepareImage" + mediaId);
            loaderThread.setName("PrepareImage"+mediaId);
            loaderThread.start();
        } else {
            // Already cached: show on the UI thread
            Log2.setTag("XFA:Image").verbose("Serve from Cache: %s, %s", this.cacheKey, describe());
            synchronized (this.cacheEntry) {
                // A cache hit takes a reference here, which destroyView later gives back by
                // decrementing refCount.
                this.cacheEntry.refCount++;
            }
            // Without a player, no show task is posted, but the reference on the entry has still
            // been taken.
            if (this.player != null) {
                this.player.runOnUiThread(showTask);
            }
        }

        // Reached on both paths, so ready is true even while the background load is still running.
        ready = true;
    }

    @Override
    public void start2(int delay) {
        // isBackground is decided here, and startImage uses it to skip transitions for the
        // background media.
        started = true;
        isBackground = mediaId.equals("background");
        if (this.cacheEntry == null) {
            Log2.setTag("XFA:Image").verbose("start: %s. Not quite finished caching: %s", describe(), this.cacheKey);
            // The loader is started here only if setReady did not already start one.
            if (!preparing) {
                Log2.setTag("XFA:Image").verbose("start: %s. Not preparing by the time we have reached start: %s", describe(), this.cacheKey);
                preparing = true;
                loaderThread = new Thread(prepareTask, "PrepareImage"+mediaId);
                loaderThread.setName("PrepareImage");
                loaderThread.start();
            }
        } else {
            Log2.setTag("XFA:Image").verbose("start: %s. Normal run - image set before start: %s", describe(), this.cacheKey);
            // When preparation is done, the view is laid out directly, unless startImage has
            // already run.
            if (prepared) {
                Log2.setTag("XFA:Image").verbose("start: %s. Prepare has finished.", describe());
                if (!layoutApplied) {
                    startImage();
                }
            } else {
                // Show on the UI thread
                player.runOnUiThread(showTask);
            }
        }

        super.start2(0);
    }

    @Override
    public void stop() {
        Log2.setTag("XFA:Image").verbose("stop: %s", describe());

        // reset the state
        prepared = false;
        started = false;
        layoutApplied = false;

        // destroy the view
        destroyView();

        super.stop();
    }

    public void destroyView() {
        Log2.setTag("XFA:Image").verbose("destroyView: %s", describe());

        // Destroy the View
        if (viewRef != null) {
            // Failures while detaching the view are only logged; the finally block still nulls
            // viewRef, so hasView reports false afterwards.
            try {
                final var view = (SelfRecyclingImageView) viewRef.get();
                if (view != null) {
                    view.setVisibility(View.GONE);
                    removeFromScene();
                    view.setImageDrawable(null);
                }
                // The weak reference is cleared even when its view has already been collected.
                viewRef.clear();
            } catch (Exception e) {
                Log2.setTag("XFA:Image").error2("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                viewRef = null;
            }
        }

        // Release the cached item.
        if (cacheEntry != null) {
            try {
                // The count is decremented before release(). The finally block nulls cacheEntry,
                // so the second call from stop and then preDestroy skips this block.
                synchronized (cacheEntry) {
                    cacheEntry.refCount--;
                }
                cacheEntry.release();
            } catch (Exception e) {
                Log2.setTag("XFA:Image").error2("destroyView: %s, error: %s", describe(), e.getMessage());
            } finally {
                cacheEntry = null;
            }
        }
    }

    public void startImage() {
        // Set before the checks below, so an early return still counts as laid out and start2 will
        // not call startImage again.
        layoutApplied = true;

        // bounds must already be set, because it is dereferenced here before any check.
        Log2.setTag("XFA:Image").verbose("startImage: %s, dimensions: %s", describe(), bounds.describe());

        if (!isExpired2()) {
            Log2.setTag("XFA:Image").wtf("startImage: %s, not initialised.", describe());
            return;
        }

        // Check we have not been destroyed.
        if (!hasView()) {
            Log2.setTag("XFA:Image").wtf("startImage: %s, view has gone, this image will be missing.", describe());
            return;
        }

        boolean animated = false;

        // Set the Media View Visible
        if (hasTransIn() && !isBackground) {
            // Any exception from building or starting the transition is swallowed, and animated
            // stays false, so the view is still placed directly.
            try {
                options.createTransitionAnimator(region.layout.size, getView(), bounds,
                        "transIn", "transInDuration", "transInDirection")
                        .start();
                animated = true;
            } catch (Exception ignored) {}
        }

        if (!animated) {
            // Not animated: place the view directly
            getView().setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
    }

    @Override
    public boolean hasContent() {
        // Content counts as available when file storage reports the uri option as cached.
        return FileStorage.from(player).isCached(player, options.get("uri"));
    }

    @Override
    public View getView() {
        return viewRef != null ? (View) viewRef.get() : null;
    }

    @Override
    public boolean hasView() {
        return viewRef != null;
    }

    @Override
    public void markExpired() {
        expired = true;
        // For uri a.png, layout id 12 and region id 3, the key is a.png_12_3, so the same image in
        // another region gets its own cache entry.
        cacheKey = options.get("uri") + "_" + region.layout.layoutId + "_" + region.regionId;
        setExpired(true);
    }

    @Override
    public void preDestroy() {
        Log2.setTag("XFA:Image").verbose("preDestroy: %s", describe());

        // Make sure we clean up any outstanding bitmaps
        destroyView();

        super.preDestroy();
    }
}
