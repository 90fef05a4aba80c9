/*
 * Shows HTML content for one media item in an Android WebView inside a layout region, from
 * preparing the content to tearing the view down. prepareContent finds a cached HTML file for the
 * item, fetches it when missing or stale, and reads an optional duration marker from it. It then
 * calls setExpired(true) on success or setExpired(false) on failure. setReady resets the lifecycle
 * flags and posts work to the UI thread, initialiseWebView creates and configures the view off
 * screen, and start2 with startWebView moves it into its region and tells the page it is visible.
 * The started, initialising, initialised and navigated flags are shared by these methods and
 * decide which one loads the page, so they are reset together.
 */
package app.media;

import app.core.DispatchRunnable;
import app.core.FileStorage;
import app.core.Region;
import app.core.StopAnimationListener;
import report.ErrorReport;
import app.task.GetResourceTask;
import app.webview.ChromeClient;
import app.webview.WebClient;
import app.xmds.XmdsException;

import android.animation.AnimatorSet;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

public abstract class WebViewWidget extends MediaWidget {
    public WebView webView;
    public String pageLoadErrorTrigger;
    public boolean transparent = true;
    public boolean started = false;
    public boolean initialising = false;
    public boolean initialised = false;
    /**
     * When set, initialiseWebView loads the page before start, so it can render while still off
     * screen.
     */
    public boolean preNavigate = false;
    /**
     * Makes that early load pass visible=1 instead of visible=0.
     */
    public boolean forceVisibleOffScreen = false;
    /**
     * True once loadUrl has been issued; it stops startWebView from loading again and decides
     * whether notifyVisible is needed.
     */
    public boolean navigated = false;
    /**
     * Chooses between WebSettings.LOAD_DEFAULT and LOAD_NO_CACHE in initialiseWebView.
     */
    public boolean useCache = true;

    @Override
    public void setReady() {
        Log2.setTag("XFA:WebView").verbose("preLoad: %s", describe());
        // While still visible, the previous playback has not finished stopping, so only
        // preloadRequested is recorded; no flag is reset and ready is left as it was.
        if (visible) {
            Log2.setTag("XFA:WebView").verbose("preLoad: %s, still stopping", describe());
            preloadRequested = true;
            return;
        }
        // Reset so a reused widget starts a fresh cycle; initialising is set true so that start2
        // does not also build the view itself.
        started = false;
        initialised = false;
        navigated = false;
        initialising = true;
        // Both options default to 0 when absent, so preNavigate and forceVisibleOffScreen are off
        // unless set to exactly 1.
        preNavigate = options.getInt(0, "isPreNavigate") == 1;
        forceVisibleOffScreen = options.getInt(0, "isForceVisibleOffScreen") == 1;
        pageLoadErrorTrigger = options.getString("pageLoadErrorTrigger", null);
        Log2.setTag("XFA:WebView").verbose("preLoad: %s, preNavigate: %s", describe(), preNavigate);
        // The view work is posted to the UI thread rather than done here, and ready is set at once
        // without waiting for it.
        player.runOnUiThread(new DispatchRunnable(this, 25));
        ready = true;
    }

    @Override
    public void start2(int start) {
        Log2.setTag("XFA:WebView").verbose("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", new Object[]{describe(), preNavigate, this.initialising, this.initialised, navigated});
        // If the view was already built by the preload, it is moved on screen now; otherwise
        // initialiseWebView calls startWebView itself, because started is set first.
        if (initialised) {
            startWebView();
        }
        started = true;
        // Only when no preload is under way (setReady not run, or stop has cleared the flags) is
        // the view built here, on the calling thread.
        if (!initialising) {
            initialiseWebView();
        }
        super.start2(0);
    }

    @Override
    public final void stop() {
        Log2.setTag("XFA:WebView").verbose("stop: %s", describe());
        // Clearing all four flags before destroying the view makes a later start2 build a new view
        // rather than use the destroyed one.
        started = false;
        initialising = false;
        initialised = false;
        navigated = false;
        destroyView();
        super.stop();
    }

    @Override
    public boolean hasContent() {
        int widgetId = getMediaId();
        boolean existsError = false;
        String errorKey = null;
        // Only the first fault recorded for this widget counts; an expired one is cleared.
        for (Map.Entry<String, Fault> fault : FaultManager.getInstance().faults.entrySet()) {
            if (fault.getValue().getWidgetId() == widgetId) {
                if (fault.getValue().isExpired()) {
                    errorKey = fault.getKey();
                }
                existsError = true;
                break;
            }
        }
        // Removal happens after the loop, so the fault map is not changed while it is being
        // iterated. A matching fault makes this call return false even when it was expired and
        // just removed, so only the next call returns true.
        if (errorKey != null) {
            FaultManager.getInstance().faults.remove(errorKey);
        }
        return !existsError;
    }

    public final void prepareContent(int xmdsTimeout) {
        boolean isFileUpdated;
        long fileTimeout;
        StringBuilder html;
        // The name joins layout id, parsed region id and media id; for example layout 12, region
        // "3" and media 45 give "12_3_45.html".
        String filename = this.region.layout.layoutId + "_" + app.core.LayoutRegion.parseInt(this.region.regionId, 0) + "_" + this.mediaId + ".html";
        options.set("cacheFilePath", FileStorage.getLibraryPath(player) + File.separator + filename);
        // buildUrl later reads this "uri" option, so prepareContent must run before the view is
        // built.
        options.set("uri", PlayerSettings.getLocalServerAddress() + filename);
        try {
            File file = FileStorage.getFile(player, filename);
            isFileUpdated = true;
            // The interval is in minutes (multiplied by 60000 below) and defaults to xmdsTimeout;
            // a non-numeric value throws, which the outer catch turns into setExpired(false).
            fileTimeout = Integer.parseInt(options.getString("updateInterval", Integer.toString(xmdsTimeout)));
            Date currentDate = new Date();
            if (!file.exists() || fileTimeout == 0) {
                // No cached copy to reuse, so fetch it now and do not fetch again below
                isFileUpdated = false;
                try {
                    XmdsReporter.execute(new GetResourceTask(player.getApplicationContext(), this.region.layout.layoutId, app.core.LayoutRegion.parseInt(this.region.regionId, 0), this.mediaId, filename));
                } catch (XmdsException fetchError) {
                    XmdsReporter.report(new ErrorReport(player.getApplicationContext(), 2, "XFA:WebView", fetchError.getMessage()), true);
                }
                // A failed fetch is only reported; the item fails only if the file is still
                // missing afterwards.
                if (!file.exists()) {
                    throw new Exception("File does not exist");
                }
            } else {
                // Refresh when the cached copy is older than the layout or the update interval has passed
                if (file.lastModified() >= this.region.layout.fileModified && (60000 * fileTimeout) + file.lastModified() >= currentDate.getTime()) {
                    isFileUpdated = false;
                }
            }
            html = new StringBuilder(Files.asCharSource(file, StandardCharsets.UTF_8).read());
            try {
                // A marker such as "<!-- DURATION=30 -->" sets duration to 30; a non-numeric value
                // is reported and the existing duration is kept.
                Matcher durationMatch = Pattern.compile("<!-- DURATION=(.*?) -->").matcher(html.toString());
                if (durationMatch.find()) {
                    duration = Integer.parseInt(durationMatch.group(1));
                }
            } catch (Exception durationEx) {
                XmdsReporter.report(new ErrorReport(player.getApplicationContext(), 1, "XFA:WebView", "Unable to extract duration. Ex = " + durationEx.getMessage()), true);
            }
        } catch (Exception e2) {
            setExpired(false);
            return;
        }

        // A stale file that still exists has already been read and used; it is fetched again
        // afterwards so a later run gets the new copy, and setExpired(true) follows even if that
        // fetch fails.
        if (isFileUpdated) {
            try {
                XmdsReporter.execute(new GetResourceTask(player.getApplicationContext(), this.region.layout.layoutId, app.core.LayoutRegion.parseInt(this.region.regionId, 0), this.mediaId, filename));
            } catch (XmdsException fetchError2) {
                XmdsReporter.report(new ErrorReport(player.getApplicationContext(), 2, "XFA:WebView", fetchError2.getMessage()), true);
            }
        }
        setExpired(true);
    }

    public final void destroyView() {
        Log2.setTag("XFA:WebView").verbose("destroyView: %s", describe());
        // Each cleanup step has its own try block so that one failure does not skip the rest, and
        // the finally block always clears webView, making hasView false and repeat calls do
        // nothing.
        if (this.webView != null) {
            try {
                try {
                    this.webView.onPause();
                    this.webView.removeAllViews();
                    this.webView.destroyDrawingCache();
                } catch (Exception e) {
                    Log2.setTag("XFA:WebView").error("destroyView: %s, clear resources error: %s", describe(), e.getMessage());
                }
                try {
                    // A blank page is loaded only below API level 28.
                    if (Build.VERSION.SDK_INT < 28) {
                        this.webView.loadUrl("about:blank");
                    }
                    try {
                        this.webView.setWebChromeClient(null);
                        this.webView.setWebViewClient(new WebViewClient());
                        this.webView.clearHistory();
                    } catch (Exception e2) {
                        Log2.setTag("XFA:WebView").error("destroyView: %s, clear clients error: %s", describe(), e2.getMessage());
                    }
                    // The view is removed from the scene before destroy is called on it.
                    removeFromScene();
                    this.webView.destroy();
                } catch (Exception e22) {
                    Log2.setTag("XFA:WebView").error("destroyView: %s, error: %s", describe(), e22.getMessage());
                }
            } finally {
                this.webView = null;
            }
        }
    }

    public final String readTemplate() throws IOException {
        // readLine drops line terminators, so the template's lines are joined with no newlines
        // between them.
        InputStream inputStream = player.getAssets().open("xibo.html");
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder buf = new StringBuilder();
        while (true) {
            String readLine = reader.readLine();
            if (readLine == null) {
                break;
            }
            buf.append(readLine);
        }
        reader.close();
        inputStreamReader.close();
        inputStream.close();
        return buf.toString();
    }

    public final String buildUrl(boolean visible) {
        String uri = this.options.get("uri");
        // The width is sent in dp, not pixels; for example width 1920 at density 2.0 gives
        // "12_3_45.html?width=960&visible=0" when the page is not yet visible.
        String timeout = Integer.toString(pixelsToDp(this.width));
        if (uri.contains("?")) {
            timeout = uri + "&width=" + timeout;
        } else {
            timeout = uri + "?width=" + timeout;
        }
        return timeout + "&visible=" + (visible ? "1" : "0");
    }

    public final void initialiseWebView() {
        Log2.setTag("XFA:WebView").verbose("initialiseWebView: %s", describe());
        // The view is built only when isExpired2 returns true; otherwise only a warning is logged
        // and no view exists.
        if (isExpired2()) {
            // Guards against building a second view over one that is already set up.
            if (this.initialised) {
                Log2.setTag("XFA:WebView").warn("initialiseWebView: %s, already finished.", describe());
                return;
            }
            WebSettings webSettings;
            this.webView = new WebView(player);
            this.webView.getSettings().setJavaScriptEnabled(true);
            WebSettings.PluginState pluginState;
            // Matching ignores case: null, empty or "DEMAND" give ON_DEMAND, "ON" gives ON, "OFF"
            // gives OFF, and any other value also gives ON_DEMAND.
            if (!Strings.isNullOrEmpty(PlayerSettings.webViewPluginState) && !PlayerSettings.webViewPluginState.equalsIgnoreCase("DEMAND")) {
                pluginState = PlayerSettings.webViewPluginState.equalsIgnoreCase("ON") ? WebSettings.PluginState.ON : PlayerSettings.webViewPluginState.equalsIgnoreCase("OFF") ? WebSettings.PluginState.OFF : WebSettings.PluginState.ON_DEMAND;
            } else {
                pluginState = WebSettings.PluginState.ON_DEMAND;
            }
            webSettings = this.webView.getSettings();
            webSettings.setPluginState(pluginState);
            this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            if (this.useCache) {
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } else {
                this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setSavePassword(false);
            this.webView.getSettings().setUseWideViewPort(true);
            this.webView.getSettings().setBuiltInZoomControls(false);
            this.webView.getSettings().setSupportZoom(false);
            this.webView.getSettings().setNeedInitialFocus(false);
            this.webView.getSettings().setLoadWithOverviewMode(true);
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            this.webView.getSettings().setLoadsImagesAutomatically(true);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
            this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            this.webView.setVerticalScrollBarEnabled(false);
            this.webView.setHorizontalScrollBarEnabled(false);
            // A transparent view uses the software layer unless hardwareAccelerateWebViewMode is
            // 1; an opaque view uses it only when the mode is 0. For example, mode 2 gives
            // software for transparent and the default layer for opaque.
            if (this.transparent) {
                this.webView.setBackgroundColor(0);
                if (PlayerSettings.hardwareAccelerateWebViewMode != 1) {
                    this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } else if (PlayerSettings.hardwareAccelerateWebViewMode == 0) {
                this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.webView.setWebChromeClient(new ChromeClient(this, 1));
            this.webView.setWebViewClient(new WebClient(this, 1));
            // The view is placed off screen and added to the scene before any load, so it can
            // render without being seen.
            moveOffScreen();
            addToScene();
            // The visible parameter is 1 when already started or when forceVisibleOffScreen is
            // set, and 0 for a plain preload.
            if (this.preNavigate || this.started) {
                this.navigated = true;
                this.webView.loadUrl(buildUrl(this.started || this.forceVisibleOffScreen));
            }
            // Here start2 has already run and will not call startWebView again; since navigated is
            // now true, startWebView will not reload the page.
            if (this.started) {
                startWebView();
            }
            this.initialised = true;
            return;
        }
        Log2.setTag("XFA:WebView").warn("initialiseWebView: %s, Media no longer initialised.", describe());
    }

    public final String buildScriptTags() {
        File filesDir = player.getFilesDir();
        // Each of the five scripts is referenced by its path under the app's files directory, not
        // by a network address.
        return "<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.min.js\"></script>" + ("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery-cycle.min.js\"></script>") + ("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.marquee.js\"></script>") + ("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.fittext.js\"></script>") + ("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_xibo-text-render.js\"></script>");
    }

    public final void startWebView() {
        Log2.setTag("XFA:WebView").verbose("startWebView: %s", describe());
        // A page loaded here already gets visible=1, so only an earlier loaded page is told
        boolean notify = true;
        // Requires webView to be non-null, as initialiseWebView leaves it.
        if (!this.navigated) {
            notify = false;
            String uri = buildUrl(true);
            Log2.setTag("XFA:WebView").verbose("startWebView: %s, loading %s", describe(), uri);
            this.navigated = true;
            this.webView.loadUrl(uri);
        }
        // On success the animation moves the view and its listener takes over; any exception while
        // building the transition falls back to direct placement below.
        boolean startTransition = hasTransIn();
        if (startTransition) {
            try {
                Region transitionRegion = new Region(this.top, this.left, this.width, this.height);
                AnimatorSet animatorSet = this.options.createTransition(this.region.layout.size, this.webView, transitionRegion, "transIn", "transInDuration", "transInDirection");
                animatorSet.addListener(new StopAnimationListener(this, 1));
                animatorSet.start();
            } catch (Exception e) {
                startTransition = false;
            }
        }
        if (!startTransition) {
            // Moves the view from its off-screen spot to the region's rectangle.
            this.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width, this.height, this.left, this.top));
            if (notify) {
                notifyVisible();
            }
        }
    }

    public final int pixelsToDp(int pixels) {
        DisplayMetrics metrics = player.getResources().getDisplayMetrics();
        float density = metrics.density;
        // A density that is zero, negative or NaN is treated as 1, which avoids dividing by zero;
        // for example 1000 px at density 1.5 gives 666.67, rounded to 667.
        if (!(density > 0.0f)) {
            density = 1.0f;
        }
        return Math.round(pixels / density);
    }

    public final void saveTempFile(String filename, String fileContents) {
        try {
            // The whole file is replaced; a failure is reported to the server rather than thrown
            // to the caller.
            Files.write(fileContents.getBytes(), FileStorage.getFile(player, filename));
        } catch (Exception ex) {
            XmdsReporter.report(new ErrorReport(player.getApplicationContext(), "XFA:WebView", "Unable to save the temporary file to disk for " + this.mediaId), true);
        }
    }

    public final void notifyVisible() {
        if (this.webView != null) {
            // The script checks that the page defines the object before calling it, so pages
            // without it are unaffected; nothing happens once the view has been destroyed.
            this.webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new JsCallback(this, 0));
        }
    }

    /**
     * Builds the web view on the UI thread after setReady (DispatchRunnable 25).
     */
    public void reload() {
        initialiseWebView();
    }

    @Override
    public final View getView() {
        // Null after destroyView or before initialiseWebView has built the view.
        return this.webView;
    }

    @Override
    public final boolean hasView() {
        return this.webView != null;
    }

    @Override
    public void markExpired() {
        // Sets both flags directly, without preparing or fetching any content.
        expired = true;
        initialized = true;
    }

    @Override
    public void preDestroy() {
        Log2.setTag("XFA:WebView").verbose("preDestroy: %s", describe());
        // Unlike stop, this leaves the lifecycle flags set and only releases the view before the
        // superclass cleanup.
        destroyView();
        super.preDestroy();
    }
}
