// Stand-in for the AppCompat window action bar (its container, overlay, shown and hidden-by-app state), over android.app.ActionBar.
package androidx.appcompat.app;

import android.app.ActionBar;

import androidx.appcompat.widget.n3_2;

public final class p0_2 {
    /** The action bar container: its height is the bar's height. */
    public static final class Container {
        private final ActionBar bar;

        Container(ActionBar bar) {
            this.bar = bar;
        }

        public int getHeight() {
            return bar.getHeight();
        }
    }

    /** The overlay layout the bar slides in: its hide offset is the bar's. */
    public static final class Overlay {
        private final ActionBar bar;

        Overlay(ActionBar bar) {
            this.bar = bar;
        }

        public int getActionBarHideOffset() {
            return bar.getHideOffset();
        }
    }

    public final ActionBar bar;
    public final Overlay c;
    public final Container d;
    public final n3_2 e;
    /** Hidden by the app. */
    public boolean p;
    /** Now showing. */
    public boolean s;

    p0_2(ActionBar bar) {
        this.bar = bar;
        this.c = new Overlay(bar);
        this.d = new Container(bar);
        this.e = new n3_2(bar);
        this.s = bar.isShowing();
    }

    /** Shows or hides the bar to match the hidden-by-app flag. */
    public void E(boolean fromSystem) {
        if (!p) {
            if (!s) {
                bar.show();
                s = true;
            }
        } else if (s) {
            bar.hide();
            s = false;
        }
    }
}
