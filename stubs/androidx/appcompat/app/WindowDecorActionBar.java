// Stand-in for the AppCompat window action bar (its container, overlay, shown and hidden-by-app state), over android.app.ActionBar.
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.appcompat.widget.ToolbarWidgetWrapper;

public final class WindowDecorActionBar {
    /** The action bar container: its height is the bar's height. */
    public static final class ActionBarContainer {
        private final ActionBar bar;

        ActionBarContainer(ActionBar bar) {
            this.bar = bar;
        }

        public int getHeight() {
            return bar.getHeight();
        }
    }

    /** The overlay layout the bar slides in: its hide offset is the bar's. */
    public static final class ActionBarOverlayLayout {
        private final ActionBar bar;

        ActionBarOverlayLayout(ActionBar bar) {
            this.bar = bar;
        }

        public int getActionBarHideOffset() {
            return bar.getHideOffset();
        }
    }

    public final ActionBar bar;
    public final ActionBarOverlayLayout mOverlayLayout;
    public final ActionBarContainer mContainerView;
    public final ToolbarWidgetWrapper mDecorToolbar;
    /** Hidden by the app. */
    public boolean p;
    /** Now showing. */
    public boolean mNowShowing;

    WindowDecorActionBar(ActionBar bar) {
        this.bar = bar;
        this.mOverlayLayout = new ActionBarOverlayLayout(bar);
        this.mContainerView = new ActionBarContainer(bar);
        this.mDecorToolbar = new ToolbarWidgetWrapper(bar);
        this.mNowShowing = bar.isShowing();
    }

    /** Shows or hides the bar to match the hidden-by-app flag. */
    public void E(boolean fromSystem) {
        if (!p) {
            if (!mNowShowing) {
                bar.show();
                mNowShowing = true;
            }
        } else if (mNowShowing) {
            bar.hide();
            mNowShowing = false;
        }
    }
}
