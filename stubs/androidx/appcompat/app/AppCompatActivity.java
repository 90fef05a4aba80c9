// Stand-in for the AndroidX AppCompat activity base class: the framework Activity and its own action bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
    private WindowDecorActionBar actionBar;

    /**
     * The window's action bar under the AppCompat action bar's shape, or null when the window has
     * none. The shown state is read again from the framework bar on every call.
     */
    public WindowDecorActionBar getSupportActionBar() {
        ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (actionBar == null || actionBar.bar != bar) {
            actionBar = new WindowDecorActionBar(bar);
        }
        actionBar.mNowShowing = bar.isShowing();
        return actionBar;
    }
}
