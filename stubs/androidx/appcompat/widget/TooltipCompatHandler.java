// Stand-in for androidx TooltipCompatHandler: the pre-26 tooltip shown on long click or hover.
package androidx.appcompat.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public final class TooltipCompatHandler implements View.OnLongClickListener, View.OnHoverListener {
    /** The handler whose tooltip is pending. */
    public static TooltipCompatHandler pendingHandler;
    /** The handler whose tooltip is showing. */
    public static TooltipCompatHandler activeHandler;

    public final View anchor;
    public final CharSequence text;
    private Toast toast;

    public TooltipCompatHandler(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /** Sets the pending handler. */
    public static void setPendingHandler(TooltipCompatHandler handler) {
        pendingHandler = handler;
    }

    /** Hides the tooltip. */
    public void hide() {
        if (activeHandler == this) {
            activeHandler = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void show() {
        if (activeHandler != null) {
            activeHandler.hide();
        }
        activeHandler = this;
        toast = Toast.makeText(anchor.getContext(), text, Toast.LENGTH_SHORT);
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
            hide();
        }
        return false;
    }
}
