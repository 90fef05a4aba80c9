package app.licence;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.CriteriaManager;
import app.device.DeviceControl;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Runs on the UI thread once the configuration page has loaded and fills it with the saved
 * connection settings and this device's identity. Locked pages show the settings read-only until
 * the user chooses to change them.
 */
public final class WizardRunnable implements Runnable {
    public final CriteriaManager host;
    public final int kind;
    public final DeviceControl deviceControl;
    public final boolean locked;

    public WizardRunnable(CriteriaManager host, int kind, DeviceControl deviceControl, boolean locked) {
        this.host = host;
        this.kind = kind;
        this.deviceControl = deviceControl;
        this.locked = locked;
    }

    @Override
    public final void run() {
        ConfigActivity activity = (ConfigActivity) this.host.store;
        WebView webView = activity.webView;
        try {
            JSONObject state = new JSONObject();
            state.put("serverAddress", PlayerSettings.serverAddress);
            state.put("serverKey", PlayerSettings.serverKey);
            state.put("displayName", PlayerSettings.displayName);
            state.put("hardwareKey", PlayerSettings.hardwareKey);
            state.put("ipAddress", deviceControl.getIpAddress());
            state.put("macAddress", deviceControl.getMacAddress());
            state.put("locked", locked);
            webView.loadUrl("javascript:showState(" + state + ")");
        } catch (JSONException e) {
            Log2.getLogger("ConfigInterface").error("showState: %s, e = %s", kind, e.getMessage());
        }
    }
}
