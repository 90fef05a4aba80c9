package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import app.core.FileStorage;
import app.core.ImageCache;
import bitmaps.CachedBitmap;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

/**
 * The two halves of showing an image. Kind 0 runs on a worker thread: it decodes the stored file,
 * scales it to the widget, caches it and posts kind 1. Kind 1 runs on the UI thread: it builds
 * the view, parks it off screen in the scene and starts the image if the widget has started.
 */
public final class ImageLoadTask implements Runnable {
    public final ImageMedia media;
    public final int kind;

    public ImageLoadTask(ImageMedia media, int kind) {
        this.media = media;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                load();
                break;
            default:
                show();
                break;
        }
    }

    private void load() {
        ImageMedia image = this.media;
        Player player = image.player;
        try {
            if (player == null || image.options == null) {
                return;
            }
            File file = FileStorage.getFile(player, image.options.get("uri"));

            // Read the size first, so a large file is decoded at no more than twice the widget
            // size and scaleBitmap does the rest.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
            int sampleSize = 1;
            if (image.width > 0 && image.height > 0) {
                while (decodeOptions.outWidth / (sampleSize * 2) >= image.width * 2
                        && decodeOptions.outHeight / (sampleSize * 2) >= image.height * 2) {
                    sampleSize *= 2;
                }
            }
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
            if (decoded == null) {
                Log2.setTag("XFA:Image").error("prepare: %s, unable to decode %s", image.describe(), file.getAbsolutePath());
                return;
            }

            Bitmap scaled = ImageMedia.scaleBitmap(image, decoded);
            CachedBitmap entry = new CachedBitmap(scaled);
            ImageCache.put(image.cacheKey, entry);
            // Another widget may have cached the same key first; that entry is shared and this
            // one is dropped. A bitmap too large for the cache stays uncached and is recycled
            // when the widget lets go of it.
            CachedBitmap cached = ImageCache.INSTANCE.cache.get(image.cacheKey);
            if (cached != null && cached != entry) {
                entry.release();
                entry = cached;
            }
            synchronized (entry) {
                entry.refCount++;
            }
            image.cacheEntry = entry;
            Log2.setTag("XFA:Image").verbose("prepare: %s, cached %s as %sx%s", image.describe(), image.cacheKey, scaled.getWidth(), scaled.getHeight());
        } catch (Exception e) {
            Log2.setTag("XFA:Image").error("prepare: %s, error: %s", image.describe(), e.getMessage());
            return;
        } finally {
            image.preparing = false;
        }

        Player current = image.player;
        if (current != null) {
            current.runOnUiThread(image.showTask);
        }
    }

    private void show() {
        ImageMedia image = this.media;
        CachedBitmap entry = image.cacheEntry;
        if (image.player == null || entry == null) {
            return;
        }

        // setReady and start2 may both post this; the second post only starts the image.
        if (image.getView() == null) {
            Bitmap bitmap = entry.getBitmap();
            image.bounds = ImageMedia.computeBounds(image, bitmap.getWidth(), bitmap.getHeight());

            SelfRecyclingImageView view = new SelfRecyclingImageView(image.player);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setImageBitmap(bitmap);
            image.viewRef = new WeakReference<>(view);

            image.moveOffScreen();
            image.addToScene();
        }
        image.prepared = true;

        if (image.started && !image.layoutApplied) {
            image.startImage();
        }
    }
}
