// Stand-in for the AppCompat toolbar wrapper behind an action bar (icon and display options), over android.app.ActionBar.
package androidx.appcompat.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;

public final class n3_2 {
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
    public final Toolbar a;
    /** Display option bits (ActionBar.DISPLAY_*). */
    public int b;
    /** The icon shown when c() runs. */
    public Drawable d;

    public n3_2(ActionBar bar) {
        this.bar = bar;
        this.a = new Toolbar(bar);
        this.b = bar.getDisplayOptions();
    }

    /** Sets the display option bits on the bar. */
    public void a(int options) {
        b = options;
        bar.setDisplayOptions(options);
    }

    /** Puts the icon on the bar. */
    public void c() {
        bar.setIcon(d);
    }
}
