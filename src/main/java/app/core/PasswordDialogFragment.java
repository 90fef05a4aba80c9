/*
 * Builds an alert dialog from the settings_password_dialog layout. OK hands the EditText to
 * SettingsPasswordListener, which reads actionId and listener from this fragment, and Cancel goes
 * to DialogClickListener kind 0. onAttach stores the hosting activity as listener, so that
 * activity must implement ActivityListener.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.signage.suatv.r413.local.R;

/**
 * 密码对话框Fragment。
 */
public class PasswordDialogFragment extends DialogFragment {
    /**
     * Read by SettingsPasswordListener to choose the screen opened after a correct password.
     */
    public int actionId;
    public ActivityListener listener;

    public PasswordDialogFragment() {}

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        try {
            // A host that does not implement ActivityListener fails here, and the rethrown
            // exception names the activity.
            this.listener = (ActivityListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(a.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.settings_password_dialog, null);
        builder.setView(inflate);
        EditText editText = (EditText) inflate.findViewById(R.id.settings_password);
        // The EditText itself goes to the OK listener, so the password is read when the button is
        // pressed.
        builder.setTitle(R.string.password_text).setCancelable(false).setPositiveButton("OK", new SettingsPasswordListener(this, editText)).setNegativeButton("Cancel", new DialogClickListener(this, 0));
        return builder.create();
    }

    public PasswordDialogFragment(int i) {}
}
