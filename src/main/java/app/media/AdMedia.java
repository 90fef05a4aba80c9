package app.media;

import android.view.View;

import app.core.DispatchRunnable;

import uk.org.galrivio.log.Log2;

/**
 * Delegates view, visibility and start and end times to the wrapped media whenever one is present.
 */
public final class AdMedia extends MediaWidget {
    public String partnerId;

    public boolean preparing = false;
    public boolean startRequested = false;
    public MediaWidget media;

    // Prepare the ad
    public final DispatchRunnable prepareTask = new DispatchRunnable(this, 24);

    @Override
    public final void setVisible(boolean v) {
        // The wrapped media can be null here, but the visible flag is still recorded.
        if (media != null) {
            media.setVisible(v);
        }
        visible = v;
    }

    @Override
    public final void setReady() {
        // While the wrapped media is still on screen, no prepare thread starts; preloadRequested
        // is flagged instead.
        if (isVisible()) {
            Log2.setTag("XFA:SSP").verbose("preLoad: still stopping %s", describe());
            preloadRequested = true;
        } else {
            // A start request left over from an earlier cycle is cleared before the new prepare
            // runs.
            startRequested = false;
            preparing = true;

            Thread thread = new Thread(prepareTask, "prepareAd" + mediaId);
            thread.setName("prepareAd");
            thread.start();
            // ready is set as soon as the thread starts, not when the prepare finishes.
            ready = true;
        }
    }

    @Override
    public final void start2(int frame) {
        try {
            Log2.setTag("XFA:SSP").verbose("start: %s", describe());

            // Recorded before the checks, so it stays set even when start goes no further.
            startRequested = true;

            if (preparing) {
                Log2.setTag("XFA:SSP").verbose("start: %s, still preparing", describe());
                // The prepare task starts it on the UI thread when the ad is ready.
                return;
            } else if (media == null) {
                Log2.defaultLogger.error("start: %s, no ad media.", describe());
                // With no media and no prepare in progress, start fails with an exception.
                throw new Exception("Unable to start, no ad available");
            }

            prepareStart();

            // Start the ad media
            media.start2(0);

            // Copy the start time and end time from the ad media
            startTime = media.startTime;
            endTime = media.endTime;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, even though start2 declares no checked
            // exceptions.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void stop() {
        Log2.setTag("XFA:SSP").verbose("stop: %s", describe());

        preparing = false;
        startRequested = false;

        // Stop/Destroy the media if it was re-fetched.
        if (media != null) {
            media.stop();
            // Cleared after stopping, so getView, hasView and isVisible report nothing until media
            // is set again.
            media = null;
        }

        super.stop();
    }

    @Override
    public final boolean hasContent() {
        try {
            // Check the ad exchange has an ad ready
            return player.displayManager.getAdspaceManager().isReady();
        } catch (Exception e) {
            // Any failure while reading the state counts as no content.
            return false;
        }
    }

    @Override
    public final View getView() {
        if (media == null)
            return null;

        return media.getView();
    }

    @Override
    public final boolean hasView() {
        return media != null && media.hasView();
    }

    @Override
    public final void markExpired() {
        partnerId = options.getOption("partnerId");
        expired = true;
    }

    @Override
    public final boolean isVisible() {
        return media != null && media.isVisible();
    }

    @Override
    public final void preDestroy() {
        Log2.setTag("XFA:SSP").verbose("preDestroy: %s", describe());

        // Stop/Destroy the media if it was re-fetched.
        if (media != null) {
            media.preDestroy();
            media = null;
        }

        // Do the default preDestroy work
        super.preDestroy();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable propagates; the return
        // type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
