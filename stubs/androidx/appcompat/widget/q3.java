// Stand-in for androidx TooltipCompatHandler: the pre-26 tooltip shown on long click or hover.
package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public final class q3 implements View.OnLongClickListener, View.OnHoverListener {
    /** The handler whose tooltip is pending. */
    public static q3 q;
    /** The handler whose tooltip is showing. */
    public static q3 r;

    public final View c;
    public final CharSequence d;
    private Toast toast;

    public q3(View anchor, CharSequence text) {
        this.c = anchor;
        this.d = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /** Sets the pending handler. */
    public static void b(q3 handler) {
        q = handler;
    }

    /** Hides the tooltip. */
    public void a() {
        if (r == this) {
            r = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void show() {
        if (r != null) {
            r.a();
        }
        r = this;
        toast = Toast.makeText(c.getContext(), d, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public boolean onLongClick(View view) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            a();
        }
        return false;
    }
}
