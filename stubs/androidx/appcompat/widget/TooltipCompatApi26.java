// Stand-in for androidx TooltipCompat's API 26 helper: View.setTooltipText.
package androidx.appcompat.widget;

import android.view.View;

public final class TooltipCompatApi26 {
    private TooltipCompatApi26() {
    }

    public static void setTooltipText(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
