/*
 * Builds the about box as a DialogFragment. It is an AlertDialog whose custom view is inflated
 * from the about-screen layout and whose title comes from a string resource. Its Close button only
 * dismisses it, through DismissClickListener.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.signage.suatv.r413.local.R;

import uk.org.galrivio.xmds.XmdsClient;

public class AboutDialog extends DialogFragment {
    public AboutDialog() {
    }

    @Override // android.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.aboutscreen_dialog, null);
        // The header inside the inflated view then gets the app name, the version name, and "R"
        // followed by the revision number, separated by spaces.
        builder.setView(inflate).setTitle(R.string.about_dialog_heading);
        ((TextView) inflate.findViewById(R.id.aboutscreen_dialog_header)).setText(getResources().getString(R.string.app_name) + " " + XmdsClient.getVersionName(getActivity()) + " R" + XmdsClient.getRevision(getActivity()));
        builder.setNegativeButton("Close", new DismissClickListener());
        return builder.create();
    }

    public AboutDialog(int ignored) {
    }
}
