package uk.org.galrivio.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.common.base.Strings;
import com.signage.suatv.r413.local.R;

import app.core.CriteriaManager;
import app.device.DeviceUtils;
import app.licence.ConfigInterface;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Connects the player to a CMS. A local page asks for the CMS address, key and display name and
 * hands them to ConfigInterface, which saves them once the CMS answers, registers the display and
 * waits for its authorisation before handing back to the player.
 */
public class ConfigActivity extends Activity {
    /**
     * The page the wizard shows, from the app's assets.
     */
    public static final String PAGE = "file:///android_asset/config.html";

    /**
     * Name under which the page reaches ConfigInterface.
     */
    public static final String BRIDGE = "ConfigInterface";

    public WebView webView;
    public CriteriaManager host;
    public ConfigInterface configInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.setTag("ConfigActivity").verbose("onCreate");
        setContentView(R.layout.activity_config);

        webView = (WebView) findViewById(R.id.config_web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        // The display registers under its hardware key, so a new player takes it from the serial
        // here, as the player does on start; otherwise the CMS would list a display without a key.
        if (Strings.isNullOrEmpty(PlayerSettings.hardwareKey))
            PlayerSettings.setHardwareKey(getApplicationContext(), DeviceUtils.getDeviceControl(getApplicationContext()).getSerialNumber());

        // The bridge reaches this activity through its host; a player that already has a CMS
        // opens the page with the saved settings locked until the user chooses to change them.
        host = new CriteriaManager();
        host.store = this;
        host.locked = !Strings.isNullOrEmpty(PlayerSettings.serverAddress);

        configInterface = new ConfigInterface(getApplicationContext(), webView, host);
        webView.addJavascriptInterface(configInterface, BRIDGE);
        webView.loadUrl(PAGE);
    }

    @Override
    public void onDestroy() {
        // No wizard check may run once the page has gone
        configInterface.scheduler.shutdownNow();
        webView.destroy();
        super.onDestroy();
    }
}
