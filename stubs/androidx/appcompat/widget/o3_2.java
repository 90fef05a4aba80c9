// Stand-in for androidx TooltipCompat's API 26 helper: View.setTooltipText.
package androidx.appcompat.widget;

import android.view.View;

public final class o3_2 {
    private o3_2() {
    }

    public static void a(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
