package app.licence;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;

import org.json.JSONObject;

import app.net.UrlChecker;
import startup.StartupTask;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * One step of the connection wizard. Kind 0 tells the page the CMS did not answer and kind 1
 * shows the CMS's answer to the registration; both run on the UI thread. Kind 2 checks again that
 * the saved CMS answers, and kind 3 is one turn of the register loop; both run on the wizard's
 * scheduler.
 */
public final class ConfigTaskRunnable implements Runnable {
    public final ConfigInterface owner;
    public final int kind;

    public ConfigTaskRunnable(ConfigInterface configInterface, int kind) {
        this.owner = configInterface;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ConfigInterface configInterface = this.owner;
        switch (this.kind) {
            case 0:
                showMessage("The CMS did not answer at that address. Check the address and try again.", true);
                return;
            case 1:
                String status = XmdsClient.lastStatusMessage;
                showMessage(Strings.isNullOrEmpty(status) ? "Connected to the CMS; the display is not registered yet." : status, false);
                return;
            case 2:
                PlayerApplication.serverReachable = UrlChecker.check(configInterface.context, PlayerSettings.xmdsUrl + "?what", false) != 0;
                if (!PlayerApplication.isServerReachable()) {
                    new Handler(Looper.getMainLooper()).post(new ConfigTaskRunnable(configInterface, 0));
                }
                return;
            default:
                // Authorised in the CMS: hand back to the player. Otherwise ask again and show the
                // answer, then wait another turn.
                if (XmdsClient.isRegistered()) {
                    Log2.getLogger("ConfigInterface").debug("registerLoop: registered");
                    configInterface.host.scheduleRefresh();
                    return;
                }
                new StartupTask(configInterface.context).start();
                new Handler(Looper.getMainLooper()).post(new ConfigTaskRunnable(configInterface, 1));
                configInterface.scheduleRegisterCheck(Math.min(Math.max(PlayerSettings.collectIntervalMs / 1000, 5), 300));
                return;
        }
    }

    private void showMessage(String message, boolean error) {
        this.owner.webView.loadUrl("javascript:showMessage(" + JSONObject.quote(message) + ", " + error + ")");
    }
}
