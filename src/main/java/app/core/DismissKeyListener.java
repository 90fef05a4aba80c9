package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DismissKeyListener implements DialogInterface.OnKeyListener {
    public final InfoScreenDialog dialog;

    public DismissKeyListener(InfoScreenDialog dialog) {
        this.dialog = dialog;
    }

    // Dismiss the dialog when key code 37 (the I key) is pressed
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_I) {
                this.dialog.dismiss();
            }
        }
        // Returns false in every case, so the key event is never reported as consumed, even after
        // the dialog is dismissed.
        return false;
    }
}
