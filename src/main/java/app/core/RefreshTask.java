package app.core;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    public final InfoScreenDialog owner;

    public RefreshTask(InfoScreenDialog infoScreenDialog) {
        owner = infoScreenDialog;
    }

    @Override
    public void run() {

        try {
            if (owner.dismissed)
                return; // Don't run if the dialog has been dismissed!

            if (owner.info == null)
                return;

            // getActivity is null once the fragment is detached; the resulting exception is
            // caught.
            owner.getActivity().runOnUiThread(owner.refreshRunnable);
        } catch (NullPointerException e) {
            // activity no longer available
        }
    }
}
