// Stand-in for the AndroidX AppCompat activity base class: the framework Activity and its own action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    private p0_2 actionBar;

    /**
     * The window's action bar under the AppCompat action bar's shape, or null when the window has
     * none. The shown state is read again from the framework bar on every call.
     */
    public p0_2 j() {
        ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBar == null || actionBar.bar != bar) {
            actionBar = new p0_2(bar);
        }
        actionBar.s = bar.isShowing();
        return actionBar;
    }
}
