/*
 * Runs one step for a LayoutRegion, chosen by taskId: advance, expire, time out the current media,
 * or attach the region's view stub and start playback. The attach step is the default for every
 * other id. The stub it adds is tagged from the region id, and tagged children are what the
 * scene's orphan clearing checks.
 */
package app.core;

import android.view.View;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import app.quavalor.Utils;
import app.media.MediaWidget;
import uk.org.galrivio.log.Log2;

public final class RegionTask implements Runnable {
    public final int taskId;
    public final LayoutRegion region;

    public RegionTask(LayoutRegion region, int taskId) {
        this.taskId = taskId;
        this.region = region;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                this.region.advance();
                return;
            case 1:
                this.region.expire();
                return;
            case 2:
                LayoutRegion current = this.region;
                current.getClass();
                try {
                    Log2.setTag("XFA:Region").debug("regionNext: %s", current.getDescription());
                    // A current media that is not visible is marked timedOut and its tick runnable
                    // is run on the UI thread; a visible media is left alone.
                    MediaWidget media = current.currentMedia();
                    if (!media.isVisible()) {
                        media.timedOut = true;
                        media.player.runOnUiThread(media.tickRunnable);
                        return;
                    }
                    return;
                } catch (Exception ignored) {
                    Log2.setTag("XFA:Region").warning("regionNext: %s", current.getDescription());
                    return;
                }
            default:
                LayoutRegion target = this.region;
                // The stub is created only once per region and only when a context exists;
                // playback below still starts when this is skipped.
                if (target.stub == null && target.context != null) {
                    Log2.setTag("Scene").debug("createAndAddViewStub: %s, children: %s", target.getDescription(), Integer.valueOf(((AbsoluteLayout) target.host.container).getChildCount()));
                    target.stub = new ViewStub(target.context.getApplicationContext());
                    // A zIndex past the child count would be an invalid index, so it appends
                    // instead. With 3 children, zIndex 5 appends at the end, while zIndex 2
                    // inserts at index 2, drawing beneath the children from there on.
                    if (((AbsoluteLayout) target.host.container).getChildCount() < target.zIndex) {
                        String tag = Utils.appendIntAndString(new StringBuilder(), target.id, "_stub");
                        View stubView = target.stub;
                        stubView.setTag(tag);
                        ((AbsoluteLayout) target.host.container).addView(stubView);
                    } else {
                        String tag = Utils.appendIntAndString(new StringBuilder(), target.id, "_stub");
                        View stubView = target.stub;
                        int index = target.zIndex;
                        stubView.setTag(tag);
                        ((AbsoluteLayout) target.host.container).addView(stubView, index);
                    }
                }
                // Playback starts at media 0 only when the region has media.
                if (target.mediaCount > 0) {
                    target.playMedia(0, 0L, true);
                    return;
                }
                return;
        }
    }
}
