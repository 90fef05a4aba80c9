/*
 * Runs one LayoutManager action chosen by kind. Kind 0 clears retryQueued and starts the next
 * layout, and kind 1 starts the next layout directly. Every other kind restacks the current
 * layout's regions and overlays and asks the display view to lay out again.
 */
package app.core;

import android.widget.AbsoluteLayout;

import uk.org.galrivio.log.Log2;

/**
 * 布局相关任务。
 */
public final class LayoutTask implements Runnable {
    public final LayoutManager layoutManager;
    public final int kind;

    public LayoutTask(LayoutManager layoutManager, int kind) {
        this.kind = kind;
        this.layoutManager = layoutManager;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // retryStartNextLayout
                LayoutManager lm = layoutManager;
                try {
                    Log2.setTag("XFA:LayoutManager").info("retryStartNextLayout");
                    // Cleared before startNextLayout runs, so a flag set again during that call is
                    // not wiped afterwards.
                    lm.retryQueued = false;
                    lm.startNextLayout();
                } catch (NullPointerException e) {
                    // A NullPointerException from startNextLayout is logged and dropped instead of
                    // escaping the runnable.
                    Log2.setTag("Runnable").info("retryStartNextLayout: NPE");
                }
                break;
            }
            case 1: { // startNextLayout
                LayoutManager lm = layoutManager;
                try {
                    Log2.setTag("XFA:LayoutManager").debug("startNextLayout from outside.");
                    lm.startNextLayout();
                } catch (NullPointerException e) {
                    Log2.setTag("Runnable").info("startNextLayout: NPE");
                }
                break;
            }
            default: { // bringRegionsToFront + requestLayout
                Layout layout = layoutManager.currentLayout;
                // With no current layout, nothing is restacked or re-laid out.
                if (layout != null) {
                    layout.bringRegionsToFront();
                    // The overlay step runs after the regions step, and requestLayout comes last
                    // so the view is laid out with the final stacking.
                    layoutManager.bringOverlaysBackOnTop();
                    ((AbsoluteLayout) layoutManager.display.view).requestLayout();
                }
                break;
            }
        }
    }
}
