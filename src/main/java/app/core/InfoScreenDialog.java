package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.signage.suatv.r413.local.R;

import java.util.Timer;

import report.ErrorReport;
import uk.org.galrivio.xmds.XmdsReporter;

public class InfoScreenDialog extends DialogFragment {

    public boolean dismissed = false;
    public StatusReporter info = null;
    public TextView infoTextView = null;
    public TextView errorTextView = null;
    public Timer refreshTimer = null;
    /**
     * RefreshTask hands this runnable to runOnUiThread on each timer tick that passes its checks.
     */
    public final DispatchRunnable refreshRunnable = new DispatchRunnable(this, 2);

    public InfoScreenDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.infoscreen_dialog, null);
        builder.setView(dialogView).setTitle(R.string.infoscreen_dialog_heading);

        try {
            infoTextView = (TextView) dialogView.findViewById(R.id.infoscreen_text);
            errorTextView = (TextView) dialogView.findViewById(R.id.infoscreen_error_text);

            // With info still null the text views keep their layout text, and RefreshTask also
            // skips every refresh.
            if (info != null) {
                infoTextView.setText(info.getInfoText());
                errorTextView.setText(info.getErrorText());
            }
        } catch (NullPointerException e) {
            XmdsReporter.reportError(new ErrorReport(getActivity().getApplicationContext(), "XFA:InfoScreenDialog", "NullPointer setting up info screen - must be one of the text views"), true);
        }

        builder.setNegativeButton("Close", new DismissClickListener());
        refreshTimer = new Timer();
        // The first refresh runs at once, then every 10000 ms on the timer's own thread.
        refreshTimer.schedule(new RefreshTask(this), 0, 1000 * 10);
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Both this and onDismiss stop the timer, whichever runs first; the null check keeps the
        // second call from cancelling again.
        dismissed = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dismissed = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Clearing info also makes any timer tick still in flight return without refreshing.
        info = null;

        // Call the callback
        if (onDismissCallback != null)
            onDismissCallback.run();

        super.onDismiss(dialog);
    }

    /**
     * May be null; when set it runs after the timer is stopped and before super.onDismiss.
     */
    public PlayerTask onDismissCallback; // Called when the dialog leaves

    @Override
    public void onStart() {
        super.onStart();
        // The key listener is attached here because getDialog only returns the dialog once
        // onCreateDialog has built it.
        if (getDialog() != null)
            getDialog().setOnKeyListener(new DismissKeyListener(this));
    }
}
