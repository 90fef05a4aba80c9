// Stand-in for the AppCompat toolbar wrapper behind an action bar (icon and display options), over android.app.ActionBar.
package androidx.appcompat.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ToolbarWidgetWrapper {
    /** The toolbar view: gives the bar's themed context. */
    public static final class Toolbar {
        private final ActionBar bar;

        Toolbar(ActionBar bar) {
            this.bar = bar;
        }

        public Context getContext() {
            return bar.getThemedContext();
        }
    }

    private final ActionBar bar;
    public final Toolbar mToolbar;
    /** Display option bits (ActionBar.DISPLAY_*). */
    public int mDisplayOpts;
    /** The icon shown when updateToolbarLogo() runs. */
    public Drawable mIcon;

    public ToolbarWidgetWrapper(ActionBar bar) {
        this.bar = bar;
        this.mToolbar = new Toolbar(bar);
        this.mDisplayOpts = bar.getDisplayOptions();
    }

    /** Sets the display option bits on the bar. */
    public void setDisplayOptions(int options) {
        mDisplayOpts = options;
        bar.setDisplayOptions(options);
    }

    /** Puts the icon on the bar. */
    public void updateToolbarLogo() {
        bar.setIcon(mIcon);
    }
}
