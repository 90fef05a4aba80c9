package app.core;

import android.content.Context;

import com.google.common.base.Strings;

import app.device.DeviceUtils;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Builds the text of the info screen: the player's state, its CMS connection and the current
 * faults. The same text is sent to the CMS when it asks for the status screen.
 */
public final class StatusReporter {
    public final Context context;
    public final DisplayManager2 displayManager;

    public StatusReporter(Context context, DisplayManager2 displayManager) {
        this.context = context;
        this.displayManager = displayManager;
    }

    /**
     * One "name: value" line per item of the player's state.
     */
    public final String getInfoText() {
        StringBuilder text = new StringBuilder();
        line(text, "Version", XmdsClient.getVersionName(context) + " R" + XmdsClient.getRevision(context));
        line(text, "Started", PlayerApplication.startDate);
        line(text, "CMS address", PlayerSettings.serverAddress);
        line(text, "Display name", PlayerSettings.displayName);
        line(text, "Hardware key", PlayerSettings.hardwareKey);
        line(text, "Network connected", DeviceUtils.isNetworkConnected(context));
        line(text, "CMS reachable", PlayerApplication.isServerReachable());
        line(text, "CMS status", XmdsClient.lastStatusMessage);
        line(text, "Licence", XmdsClient.licenceState);
        line(text, "Push messaging", PlayerSettings.xmrAddress);
        line(text, "Last push heartbeat", PlayerApplication.xmrHeartbeatTime());
        line(text, "Library", PlayerSettings.libraryPath);
        line(text, "Upgrade window", PlayerSettings.upgradeWindowStatus);

        DisplayManager2 manager = displayManager;
        if (manager != null) {
            Layout layout = manager.layoutManager.currentLayout;
            line(text, "Current layout", layout == null ? "none" : layout.describe());
            line(text, "Overlays", manager.overlays.size());

            String syncStatus = manager.getSyncStatus();
            if (!Strings.isNullOrEmpty(syncStatus))
                text.append(syncStatus).append("\n");
        }
        return text.toString();
    }

    /**
     * The current faults, one per line; empty when there are none.
     */
    public final String getErrorText() {
        return FaultManager.getFaultsText();
    }

    /**
     * The whole screen as one text, for the CMS.
     */
    public final String getStatus() {
        return getInfoText() + "\n" + getErrorText();
    }

    private static void line(StringBuilder text, String name, Object value) {
        text.append(name).append(": ").append(value == null ? "" : value).append("\n");
    }
}
