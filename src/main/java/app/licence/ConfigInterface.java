/*
 * Bridges the configuration web page to the player. The page calls the annotated methods, which
 * save the server settings, test whether the server is reachable, start the player and call back
 * into the page. A single-thread scheduler runs delayed ConfigTaskRunnable checks. Once the last
 * status shows that a display is awaiting authorisation or ready, a register loop starts: it tells
 * the page its poll delay on the main thread and schedules a check after that delay.
 * registerLoopActive stops manualConnect from starting a second loop.
 */
package app.licence;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.CriteriaManager;
import app.device.DeviceControl;
import app.device.DeviceUtils;
import app.quavalor.Utils;
import app.net.UrlChecker;
import startup.StartupTask;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

// JavaScript bridge exposed to the configuration web page.
public final class ConfigInterface {
    public final Context context;
    public final WebView webView;
    public final CriteriaManager host;
    /**
     * ActionRunnable kind 0 reads this value when it reports a generated code to the page.
     */
    public String userCode;
    public String deviceCode;

    public ConfigInterface(Context context, WebView webView, CriteriaManager host) {
        this.context = context;
        this.webView = webView;
        this.host = host;
    }

    /**
     * With one worker thread, scheduled checks run one at a time. After shutdown, both scheduling
     * methods return without doing anything.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public final void scheduleCheck(long delaySeconds) {
        if(scheduler.isShutdown()) return;
        scheduler.schedule(new ConfigTaskRunnable(this,2), delaySeconds, TimeUnit.SECONDS);
    }

    public boolean registerLoopActive = false;

    public final void scheduleRegisterCheck(long delaySeconds) {
        Log2.getLogger("ConfigInterface").debug("scheduleNextRegisterCheck: %s", delaySeconds);
        if(scheduler.isShutdown()) return;

        // WebView calls must run on the UI thread, so the page update goes to the main looper
        // while the check itself runs on the scheduler thread.
        new Handler(Looper.getMainLooper()).post(new RegisterLoopRunnable(this, delaySeconds));
        scheduler.schedule(new ConfigTaskRunnable(this,3), delaySeconds, TimeUnit.SECONDS);
    }

    @JavascriptInterface
    public void generateCode() {
    }

    @JavascriptInterface
    public void loaded() {
        Log2.getLogger("ConfigInterface").debug("loaded");
        CriteriaManager host2 = this.host;
        // The host's store must be the ConfigActivity, or this cast throws.
        ConfigActivity activity = (ConfigActivity) host2.store;
        DeviceControl deviceControl = DeviceUtils.getDeviceControl(activity.getApplicationContext());
        deviceControl.setAutoStart();
        // WizardRunnable mode 0 runs on the UI thread with the device control and the host's
        // locked flag.
        activity.runOnUiThread(new WizardRunnable(host2, 0, deviceControl, host2.locked));
    }

    @JavascriptInterface
    public void manualConnect(String serverAddress, String serverKey, String displayName) {
        Log2.getLogger("ConfigInterface").debug("manualConnect");
        Handler handler = new Handler(Looper.getMainLooper());
        // The old level is kept only as a boolean, so afterwards it is restored as audit if it was
        // audit or debug and as error otherwise.
        boolean isAuditOrDebugLogLevel = PlayerSettings.isAuditOrDebugLogLevel();
        PlayerSettings.logLevel = "audit";
        // The server counts as reachable when UrlChecker returns any non-zero value for
        // serverAddress plus "/xmds.php?what".
        PlayerApplication.serverReachable = 0 != UrlChecker.check(this.context, Utils.concatTwo(serverAddress, "/xmds.php?what"), false);
        if (!PlayerApplication.isServerReachable()) {
            PlayerSettings.logLevel = isAuditOrDebugLogLevel ? "audit" : "error";
            // When the server is unreachable nothing is saved; ConfigTaskRunnable mode 0 is posted
            // to the main thread instead.
            new Handler(Looper.getMainLooper()).post(new ConfigTaskRunnable(this, 0));
            return;
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("serverAddress", serverAddress);
        edit.putString("serverKey", serverKey);
        edit.putString("displayName", displayName);
        // apply() updates the in-memory preferences at once, so PlayerSettings.load on the same
        // SharedPreferences object sees the new values.
        edit.apply();
        PlayerSettings.load(defaultSharedPreferences, this.context, true);
        new StartupTask(this.context).start();
        PlayerSettings.logLevel = isAuditOrDebugLogLevel ? "audit" : "error";
        // A display that is already registered only refreshes the host; it never enters the
        // register loop.
        if (XmdsClient.isRegistered()) {
            this.host.scheduleRefresh();
            return;
        }
        handler.post(new ConfigTaskRunnable(this, 1));

        // The loop starts at most once, only for the two status texts below and only while the
        // scheduler is running.
        if (!this.registerLoopActive) {
            String status = XmdsClient.lastStatusMessage;
            if (status != null && (status.contains("awaiting Authorisation from an Administrator in the CMS") || status.contains("Display is active and ready to start.")) && !this.scheduler.isShutdown()) {
                this.registerLoopActive = true;
                // Poll once per collect interval, clamped to 5..300 seconds.
                long min = Math.min(Math.max(PlayerSettings.collectIntervalMs / 1000, 5), 300);
                try {
                    scheduleRegisterCheck(min);
                }
                catch (RejectedExecutionException e){
                    this.registerLoopActive = false;
                }

            }
        }
    }
}
