/*
 * Drives the player's screen from event-bus messages. start() measures the display, creates the
 * statistics, sync, location and adspace helpers, starts the local web server, registers this
 * object on the bus and posts the layout start task; stop() tears the same pieces down. The
 * onEventMainThread, onEventAsync and onEventBackgroundThread handlers follow greenrobot EventBus
 * threading: main thread, a separate async thread, or a background thread. They receive schedule,
 * overlay, data connector, sync, action, heartbeat and playback events and mostly delegate to
 * LayoutManager or post further events. The main layout, overlays and data connector web views
 * share the scene's AbsoluteLayout; layoutManager.lock, stateLock and xmrLock guard separate
 * pieces of state.
 */
package app.core;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.signage.suatv.r413.local.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.base.BaseDateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.database.Engagement;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.xmds.LocationReport;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.WidgetData;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrSubscriberService;

import shell.ShellCommand;
import app.device.DeviceControl;
import app.device.DeviceUtils;
import app.device.MemoryReport;
import app.format.Durations;
import app.format.Formats;
import app.logs.LogCleaner;
import app.net.UrlChecker;
import report.ErrorReport;
import app.reports.Report;
import app.reports.ReportSender;
import restart.AppRestarter;
import app.sync.SyncManager;
import app.tasks.WidgetDataTask;
import app.time.TimeUtils;
import app.quavalor.Utils;
import app.webserver.WebServer;
import app.webview.Action;
import app.webview.ChromeClient;
import app.webview.DataConnector;
import app.webview.DataConnectorInterface;
import app.webview.WebClient;
import app.widgets.WidgetDataException;

import app.events.AdspaceEvent;
import app.events.ClearLogsEvent;
import app.events.CommandActionEvent;
import app.events.CriteriaChangedEvent;
import app.events.DeviceConfigChangedEvent;
import app.events.ExecuteActionEvent;
import app.events.ExpiredCheckEvent;
import app.events.HeartBeatEvent;
import app.events.HeartBeatInterlockEvent;
import app.events.InfoScreenScrapeEvent;
import app.events.LayoutEntry;
import app.events.LayoutEvent;
import app.events.LocationChangedEvent;
import app.events.OverlayEndEvent;
import app.events.OverlayManageEvent;
import app.events.OverlayStartEvent;
import app.events.PageLoadEvent;
import app.events.PowerTimersChangedEvent;
import app.events.PurgeAllEvent;
import app.events.RefreshEvent;
import app.events.RegionExpiredEvent;
import app.events.RequestedOrientationChangedEvent;
import app.events.RevertToScheduleActionEvent;
import app.events.ScaleChangedEvent;
import app.events.ScheduleChangeNotifyEvent;
import app.events.ScheduleDataConnectorUpdateEvent;
import app.events.ScheduleDefaultChangeNotifyEvent;
import app.events.ScheduleItemEvent;
import app.events.ScheduleOverlaysEvent;
import app.events.ScheduleSettingsEvent;
import app.events.ScreenShotExternalEvent;
import app.events.ScreenShotRequestEvent;
import app.events.ScreenShotScheduleEvent;
import app.events.ShowInfoScreenEvent;
import app.events.StatusEvent;
import app.events.SyncLeadEvent;
import app.events.SyncLeadLayoutEvent;
import app.events.SyncSubLayoutNextEvent;
import app.events.SyncSubLayoutStartEvent;
import app.events.SyncSubScheduleNormalEvent;
import app.events.SyncSubWidgetStartEvent;
import app.events.UpdateApkEvent;
import app.events.ViewRemovedEvent;
import app.events.WebHookDurationActionEvent;
import app.events.WidgetDataAvailableEvent;
import app.events.WidgetDataUpdateEvent;
import app.events.XmdsFullyProvisionedEvent;
import app.events.XmdsReportEvent;
import app.events.XmdsServiceEvent;
import app.events.XmdsStartEvent;
import app.events.XmrReconfigureEvent;
import de.greenrobot.event.EventBus;

// Coordinates the scene, layouts, overlays, data connectors and background services of the player
public final class DisplayManager2 {
    // Local web server serving the library
    public WebServer webServer;
    // Sync manager
    public SyncManager syncManager;
    // Adspace exchange manager
    public AdspaceExchangeManager adspaceManager;
    // Geolocation listener
    public GeoManager locationListener;
    // Default layout
    public ScheduleItem defaultLayout;

    // Views shown on the main layout
    public final SceneLayout scene;
    /**
     * The activity that owns the main_layout view. Its application context is used for services,
     * preferences, device control and alarms, and its window manager is used when the display size
     * has to be measured directly.
     */
    public final Player player;
    /**
     * Taken when a LayoutEntry is added to layoutActions and around the actionInProgress check in
     * ExecuteActionEvent. Other readers of layoutActions, such as isLayoutActionFulfilled and
     * RegionExpiredEvent, do not take it.
     */
    public final Object stateLock = new Object();
    /**
     * Set by start() and cleared by stop(). start() only builds helpers and registers for events
     * while it is false, so calling start() again while running only re-posts the delayed task and
     * the XMR reconfigure. Several handlers act only while it is true.
     */
    public boolean running = false;
    /**
     * Set while a schedule update is queued
     */
    public boolean scheduleUpdating = false;
    // Executor for running tasks off the UI thread
    public ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set while an action is being handled
     */
    public boolean actionInProgress = false;
    // XMR subscriber service
    public final Object xmrLock = new Object();
    /**
     * Read and written under xmrLock by startXmr, stopXmr and the XmrReconfigureEvent handler. The
     * debug line at the top of that handler reads it before taking the lock.
     */
    public boolean xmrBound = false;

    // Size override
    public Region sizeOverride = null;

    /**
     * Layout change actions received from the CMS
     */
    public final ArrayList layoutActions = new ArrayList<LayoutEntry>();
    // Scheduled overlay layouts
    public ArrayList scheduledLayouts = new ArrayList<ScheduleItem>();

    /**
     * Owns the main schedule, the current and next layouts, the transition flags and
     * layoutStartTask. It is created once in the constructor and shares the same scene as the
     * overlays and data connectors.
     */
    public final LayoutManager layoutManager;
    // Running overlays
    public final CopyOnWriteArrayList overlays = new CopyOnWriteArrayList<Layout>();
    // Scheduled actions
    public ArrayList scheduleOverlays = new ArrayList<Action>();
    // Data connectors (web views)
    public final ArrayList dataConnectors = new ArrayList<DataConnector>();
    /**
     * Replaced as a whole from each ScheduleSettingsEvent, together with dependantsMissing and
     * nextScheduleCheck.
     */
    public ArrayList scheduleActions = new ArrayList<Action>();
    public boolean dependantsMissing;
    // Proof of play statistics
    public CachedValueStore statManager;
    /**
     * Time when the next schedule check is due. It starts at construction time and is replaced by
     * ScheduleSettingsEvent. HeartBeatEvent starts a check by itself once this time is more than
     * 15 minutes in the past.
     */
    public LocalDateTime nextScheduleCheck;
    /**
     * Set on each HeartBeatEvent. It stays null until the first one, so HeartBeatInterlockEvent
     * cannot report a missed heartbeat before any heartbeat has run.
     */
    public LocalDateTime lastHeartBeat = null;
    /**
     * The same connection object is passed to bindService in startXmr and to unbindService in
     * stopXmr. Android only unbinds a connection that was passed to bindService.
     */
    public final XmrServiceConnection xmrConnection = new XmrServiceConnection(this);
    public final StateListener eventCallback = new StateListener(this);

    /**
     * Needs the activity's content view to be set already, because main_layout is looked up from
     * it to build the scene. The layout manager is then built around that scene.
     */
    public DisplayManager2(Player p) {
        player = p;

        scene = new SceneLayout((AbsoluteLayout) p.findViewById(R.id.main_layout));

        // Because this starts at construction time, the overdue check in HeartBeatEvent fires
        // about 15 minutes later if no ScheduleSettingsEvent replaces the value.
        nextScheduleCheck = new LocalDateTime();

        layoutManager = new LayoutManager(p, this, scene);

        // Bring in the assets
        FileStorage fs = FileStorage.getInstance(p);

        // The bundled files are copied into file storage here. They include 0.xlf and the splash
        // and logo images, then the script files and data_connector.html, which every data
        // connector web view loads from the local server.
        fs.copyAsset(p, "0.xlf");
        fs.copyAsset(p, "logo.png");
        fs.copyAsset(p, "splash.png");

        fs.copyAsset(p, "legacy_jquery-cycle.min.js");
        fs.copyAsset(p, "legacy_jquery.fittext.js");
        fs.copyAsset(p, "legacy_jquery.marquee.js");
        fs.copyAsset(p, "legacy_jquery.min.js");
        fs.copyAsset(p, "legacy_xibo-text-render.js");
        fs.copyAsset(p, "data_connector.html");
        fs.copyAsset(p, "xiboDC.js");
    }

    /**
     * apply updated device config to device control
     *
     * @param event
     */
    public final void applyDeviceConfig(
            final DeviceConfigChangedEvent event
    ) {
        // The settings are pushed in the fixed order below. If one setter throws, the remaining
        // ones are skipped and the error is only logged, so a device can end up with only part of
        // the new configuration applied.
        final String TAG = "XFA:DisplayManager";
        try {
            DeviceControl deviceControl = DeviceUtils.getDeviceControl(player.getApplicationContext());
            deviceControl.setBrightness(event.brightness);
            deviceControl.setContrast(event.contrast);
            deviceControl.setBacklight(event.backlight);
            deviceControl.setSaturation(event.saturation);
            deviceControl.setColourTemperature(event.colourTemperature);
            deviceControl.setGammaMode(event.gammaMode);
            deviceControl.setDynamicContrast(event.dynamicContrast);
        } catch (Exception e) {
            Log2.get(TAG).error("applyDeviceConfig: e = %s", e.getMessage());
        }
    }

    /**
     * Returns a constructed layout for the main area. The default layout is used when one is set,
     * constructs and can run. Any failure on that path, including canRun() returning false, falls
     * back to the splash layout. A failure while building the splash layout itself propagates to
     * the caller.
     */
    public final Layout buildLayoutRunner() throws Exception {
        Layout layout;
        final String TAG = "XFA:DisplayManager";
        if (defaultLayout != null) {
            try {
                layout = new Layout(player, getDisplayRegion(false), defaultLayout, scene);
                layout.constructFromFile();
                if (!layout.canRun()) {
                    // Sends a layout that cannot run into the same splash fallback as a
                    // construction error.
                    throw new Exception("canRun Test");
                }
                return layout;
            } catch (Exception e) {
                Log2.get(TAG).debug("Default Layout Failed: %s", e.getMessage());
                // Fall back to the splash screen
                layout = new Layout(player, getDisplayRegion(false), ScheduleItem.forSplash(), scene);
                layout.constructFromFile();

                return layout;
            }
        }
        layout = new Layout(player, getDisplayRegion(false), ScheduleItem.forSplash(), scene);
        layout.constructFromFile();

        return layout;
    }

    /**
     * Collects the actions of the current layout, the overlays and the schedule.
     */
    public final ArrayList collectOverlays() {
        // The order of the result matters to PageLoadEvent, which fires only the first matching
        // action. The current layout's actions come first, then each overlay's actions in list
        // order, then the schedule-level actions.
        ArrayList runs = new ArrayList<Action>();
        if (layoutManager != null) {
            Collection mainLayoutActions;
            // The current layout reference is read under the lock, so it cannot be swapped between
            // the null check and reading its actions. The actions are added to the result outside
            // the lock.
            synchronized (layoutManager.lock) {
                mainLayoutActions = (layoutManager.currentLayout != null) ? layoutManager.currentLayout.actions : new ArrayList();
            }
            runs.addAll(mainLayoutActions);
        }
        // Layout.actions
        Iterator oi = overlays.iterator();
        // overlays is a CopyOnWriteArrayList, so this loop walks a snapshot and is not disturbed
        // by overlays being added or removed at the same time.
        while (oi.hasNext()) {
            Layout l = (Layout) oi.next();
            runs.addAll(l.actions);
        }
        // Schedule actions
        runs.addAll(scheduleOverlays);

        return runs;
    }

    public final ArrayList getActions() {
        return collectOverlays();
    }

    public final AdspaceExchangeManager getAdSpace() throws Exception {
        return getAdspaceManager();
    }

    /**
     * Throws instead of returning null before the first start() and after stop(), which sets the
     * field back to null.
     */
    public final AdspaceExchangeManager getAdspaceManager() throws Exception {
        if (adspaceManager == null)
            throw new Exception("Adspace Exchange Manager not initialised");

        return adspaceManager;
    }

    /**
     * Return sync status suitable for display in the information screen
     *
     * @return
     */
    public final String getSyncStatus() {
        // Returns an empty string before start() has created the sync manager, after stop() has
        // cleared it, and when the player is neither sync lead nor follower.
        if (syncManager == null)
            return "";

        if (PlayerSettings.isSyncLead())
            return "Sync: Lead,"
                    + " Video Delay: "
                    + (long) PlayerSettings.syncVideoPauseDelay;

        if (PlayerSettings.isSyncFollower()) {
            if (syncManager.subscribed) {
                // Time since the last sync message, formatted as a readable duration for the
                // heartbeat part of the text. Example result: "Sync: Follower", then "Subscribed
                // to: group:port (heartbeat: … ago)", then "Offset: n" on separate lines.
                Period p = new Period(PlayerApplication.syncTime(), new DateTime());
                long offset = PlayerApplication.syncOffset;

                return "Sync: Follower"
                        + "\nSubscribed to: " + PlayerSettings.syncGroup + ":" + PlayerSettings.syncPublisherPort
                        + " (heartbeat: " + Durations.get().format(p) + " ago)"
                        + "\nOffset: " + offset;
            } else {
                return "Sync: Lost follower";
            }
        }

        return "";
    }

    public final Region getCurrentSize() {
        return getDisplayRegion(false);
    }

    /**
     * Gets the display region as configured by the CMS, or the discovered region.
     *
     * @return - region
     */
    public final Region getDisplayRegion(boolean discover) {
        // A new copy of the override is returned, so callers can change it without changing
        // sizeOverride. Passing discover=true skips the override and measures again, as start()
        // and ScaleChangedEvent do.
        if (sizeOverride != null && !discover)
            return new Region(sizeOverride);

        try {
            // if CMS has assigned explicit width, use that
            if (!Strings.isNullOrEmpty(PlayerSettings.screenDimensions)) {
                // Expects at least four comma-separated integers, used in the same positions as
                // the new Region(0, 0, width, height) calls below, for example "0,0,1920,1080".
                // Extra fields are ignored. Fewer fields or a non-number fall through to the catch
                // block.
                String[] dimensions = PlayerSettings.screenDimensions.split(",");

                if (dimensions.length < 4)
                    throw new Exception("Incorrect Dimensions string");

                return new Region(
                        Integer.parseInt(dimensions[0]),
                        Integer.parseInt(dimensions[1]),
                        Integer.parseInt(dimensions[2]),
                        Integer.parseInt(dimensions[3])
                );
            }

            // otherwise let's try to measure it
            Region r = Region.fromDisplay(player.getApplicationContext());

            // When the region cannot be measured from the context, the real display size is used.
            // getRealSize includes the areas used by system decorations.
            if (r == null) {
                Point size = new Point();
                player.getWindowManager().getDefaultDisplay().getRealSize(size);

                return new Region(0, 0, size.x, size.y);
            }

            return r;

        } catch (Exception e) {
            // if all else fails use the size of the surface
            Point size = new Point();
            // getSize reports the area available to the application, which can be smaller than the
            // real size because system bars are left out. The exception can also come from parsing
            // the settings string above.
            player.getWindowManager().getDefaultDisplay().getSize(size);
            return new Region(0, 0, size.x, size.y);
        }
    }

    /**
     * Can the specified action be fulfilled?
     *
     * @param action
     * @return true if the specified action can be fulfilled at this time, false otherwise
     */
    public final boolean isActionFulfilled(ScheduleItem action) {
        return isLayoutActionFulfilled(action);
    }

    public final boolean isLayoutActionFulfilled(ScheduleItem action) {
        final String TAG = "XFA:DisplayManager";
        // Looks for the first layout action that matches both the layout id and the duration key.
        // A match increments that entry's count before asking whether it is still valid, so each
        // call has a side effect on the entry.
        Log2.get(TAG).verbose("isLayoutActionFulfilled: %s", action.getKey());

        // if nothing in the actions array, we're fine to run
        if (layoutActions.size() <= 0 || action.durationText.equals("0"))
            return true;

        for (Object aLayoutActions : layoutActions) {
            LayoutEntry publisherAction = (LayoutEntry) aLayoutActions;
            // Only the first matching entry is counted and decides the result; later entries with
            // the same id and key are not touched.
            if (publisherAction.layoutId == action.layoutId && publisherAction.key.equals(action.durationText)) {
                // update count
                publisherAction.count++;
                // return fulfilled flag
                return publisherAction.isValid();
            }
        }
        // if we didn't match anything return default of true
        return true;
    }

    /**
     * Start the display manager
     */
    public final void start() {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("start");

        // reset the region override
        sizeOverride = null;

        // sizeOverride has already been reset even if the manager is running, so until a
        // ScaleChangedEvent sets it again, getDisplayRegion(false) reads the settings or the
        // display again. Everything in this block runs once per start and stop cycle.
        if (!running) {
            // flag running
            running = true;
            // stop() shuts the schedule runner down; a restart needs a new one
            if (scheduler.isShutdown())
                scheduler = Executors.newSingleThreadScheduledExecutor();

            // measure screen size
            Region region = getDisplayRegion(true);

            // SET DEVICE SIZE
            MemoryReport.screenWidth = region.width;
            // The measured size is stored for the memory report. The region also becomes the
            // override, so later getDisplayRegion(false) calls return this snapshot until the next
            // start() or a ScaleChangedEvent replaces it.
            MemoryReport.screenHeight = region.height;
            sizeOverride = region;

            // Statistics manager
            if (statManager == null)
                statManager = new CachedValueStore(player.getApplicationContext());
            // Open statistic records from an earlier run are dropped here. A layout_end that
            // arrives for one of them is logged as having no opening record.
            statManager.entries.clear();

            // Sync manager
            if (syncManager == null)
                syncManager = new SyncManager(player.getApplicationContext());

            // The sync manager is registered on the bus here. stop() unregisters and discards it,
            // so the next start() creates and registers a new instance.
            Log2.get("XFA:SyncManager").verbose("start");
            EventBus.getDefault().register(syncManager);
            EventBus.getDefault().post(new ExpiredCheckEvent());

            // Geolocation listener
            if (locationListener == null)
                locationListener = new GeoManager(player.getApplicationContext());

            // ADSPACE EXCHANGE MANAGER
            if (adspaceManager == null)
                adspaceManager = new AdspaceExchangeManager(player.getApplicationContext());

            // The Handler is created on the calling thread, so start() has to run on a thread with
            // a Looper, normally the UI thread. DisplayTask code 0 runs 15 seconds later on that
            // looper.
            new Handler().postDelayed(new DisplayTask(this, 0), 15000);

            // Started before this object registers on the bus, so the web server is already up
            // when events first arrive.
            startWebServer();

            // REGISTER FOR EVENTS
            EventBus.getDefault().register(this);

            // reset layout flags
            synchronized (layoutManager.lock) {
                // Transition flags left over from an earlier run are cleared under the lock before
                // the manager is marked running and the start task is posted.
                layoutManager.retryQueued = false;
                layoutManager.settingNextLayout = false;
                layoutManager.nextLayoutTriggered = false;
            }

            // start it...
            layoutManager.running = true;

            // start with the splash screen if nothing is scheduled yet
            ScheduleItem item = ScheduleItem.forSplash();
            synchronized (layoutManager.lock) {
                // The splash item is only added to an empty schedule. A schedule that arrived
                // before start() is kept and played directly.
                if (layoutManager.schedule.size() <= 0)
                    layoutManager.schedule.add(item);
            }

            // SCREENSHOTS RECEIVER + TASK SETUP
            if (PlayerSettings.screenShotRequestInterval > 0) {
                // The alarm is only set when an interval is configured. ScreenShotScheduleEvent
                // later sets or cancels it when the interval changes.
                ScreenShotReceiver.schedule(player.getApplicationContext());
            }

            // Code 1 runs after 10 seconds, before code 0 at 15 seconds. The start task posted
            // below without a delay runs before both of them.
            new Handler().postDelayed(new DisplayTask(this, 1), 10000);

            // This drives the display of Layouts
            new Handler().post(layoutManager.layoutStartTask);
        }

        // This runs on every start() call, whether or not the manager was already running. The XMR
        // reconfigure posted next always goes out too, binding or unbinding the XMR service
        // according to the current settings.
        new Handler().postDelayed(new DisplayTask(this, 2), 2500);

        // (Re) Configure the XMR service
        EventBus.getDefault().post(new XmrReconfigureEvent());

        Log2.get(TAG).verbose("started");
    }

    /**
     * starts up the web server
     */
    public final void startWebServer() {
        // The server binds to localhost unless WAN access is allowed. In that case host stays null
        // when it is passed to WebServer.
        try {
            String host = null;
            if (!PlayerSettings.embeddedServerAllowWan) {
                host = "localhost";
            }
            int port = PlayerSettings.serverPort;

            Context context = player.getApplicationContext();
            String pathname = FileStorage.getLibraryPath(context);

            File rootDir = new File(pathname);

            // The library directory is the server's only root. HeartBeatEvent checks
            // getLocalServerAddress() + "status" and calls this method again when that request
            // fails.
            WebServer server = new WebServer(host, port);
            server.roots = new ArrayList<>();
            server.roots.add(rootDir);

            // The field is assigned before start(). If start() throws, webServer still holds the
            // server that never started, so HeartBeatEvent's null check does not apply; its status
            // request then fails and this method runs again.
            webServer = server;
            server.start();
        } catch (Exception e) {
            Context context = player.getApplicationContext();
            String message = Utils.appendExceptionMessage(e, new StringBuilder("startWebServer - cannot start webserver: "));
            ErrorReport report = new ErrorReport(
                    context,
                    "XFA:DisplayManager",
                    message
            );
            // A start failure is reported through XmdsReporter instead of being thrown, so start()
            // carries on without a working web server.
            XmdsReporter.reportError(report, true);
        }
    }

    /**
     * Setup the XMR (or reconfigure if the settings change)
     */
    public final void startXmr() {
        final String TAG = "XFA:DisplayManager";
        // The lock is held for the whole rebind. stopXmr takes the same lock again, which Java
        // allows because monitors are reentrant.
        synchronized (xmrLock) {
            if (xmrBound)
                stopXmr();

            Intent intent = new Intent(player.getApplicationContext(), XmrSubscriberService.class);
            // The service receives the address, a channel taken from the configuration hash, and
            // the CMS key as intent extras.
            intent.putExtra("XMR_ADDRESS", PlayerSettings.xmrAddress);
            intent.putExtra("XMR_CHANNEL", PlayerSettings.getConfigHash());
            intent.putExtra("XMR_CMS_KEY", PlayerSettings.xmrCmsKey);

            // The flag is set before bindService, so a later stopXmr always tries to unbind, even
            // when binding returned false or threw.
            xmrBound = true;

            try {
                // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive
                // while bound. xmrConnection receives the connection callbacks.
                if (!player.getApplicationContext().bindService(intent, xmrConnection, Context.BIND_AUTO_CREATE)) {
                    Log2.get(TAG).error("startXmr: bindService refused");
                }
            } catch (Exception e) {
                Log2.get(TAG).error("startXmr: Exception starting XMR: %s/%s", e.getClass(), e.getMessage());
            }
        }
    }

    /**
     * Stop the display manager
     */
    public final void stop() {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("stop: running is %s", running);

        try {
            // Teardown only runs while running is true. The scheduled layouts and layout actions
            // further down are cleared in either case.
            if (running) {

                // Stop the layout off the UI thread
                AsyncTask.execute(new DisplayTask(this, 3));

                // UNREGISTER EVENTS
                EventBus.getDefault().unregister(this);

                // STOP STATISTICS MANAGER
                if (statManager != null) {
                    // Open records are thrown away without being closed or submitted.
                    statManager.entries.clear();
                    statManager = null;
                }

                // STOP SYNC SERVICE
                if (syncManager != null) {
                    Log2.get("XFA:SyncManager").verbose("stop");
                    // Unregistered before shutdown, so the sync manager gets no more bus events
                    // while it shuts down.
                    EventBus.getDefault().unregister(syncManager);
                    syncManager.shutdown();
                    Log2.get("XFA:SyncManager").verbose("stop: finished");
                    syncManager = null;
                }

                // REMOVE GEOLOCATION LISTENER
                if (locationListener != null) {
                    LocationManager locationManager = locationListener.locationManager;
                    if (locationManager != null) {
                        // Stops location updates from reaching the listener that is about to be
                        // discarded.
                        locationManager.removeUpdates(locationListener);
                    }
                    locationListener = null;
                }

                // STOP THE AdspaceExchangeManager
                if (adspaceManager != null) {
                    Log2.get("AdspaceExchangeManager").verbose("stop");
                    adspaceManager.state = 0;
                    ExecutorService executor = adspaceManager.executor;
                    if (executor != null) {
                        // shutdown() lets tasks that were already submitted finish, but the
                        // executor accepts no new ones.
                        executor.shutdown();
                    }
                    adspaceManager = null;
                }

                // STOP SCHEDULE RUNNER
                scheduler.shutdownNow();
                // a queued schedule update went with it, so the next request is not dropped
                scheduleUpdating = false;
                // start() checks isShutdown() and replaces the executor, because a
                // ScheduledExecutorService cannot be restarted once shut down.
                running = false;

                // CALL LAYOUT MANAGER STOP TASK
                layoutManager.stop();

                // STOP ALL OVERLAYS AND DESTROY LAYOUTS
                if (overlays != null) {
                    // Each overlay is stopped and then destroyed before the list is emptied. After
                    // that, every child view is removed from the scene.
                    Iterator li = overlays.iterator();
                    while (li.hasNext()) {
                        Layout l = (Layout) li.next();
                        l.stop(true);
                        l.destroy();
                    }
                    overlays.clear();
                }

                ((AbsoluteLayout) scene.view).removeAllViews();
            }

            // Clear out the schedule
            if (scheduledLayouts != null)
                scheduledLayouts.clear();
            // Cleared even when not running, so the next start() begins with no overlays and no
            // CMS layout overrides until the next schedule change arrives.
            if (layoutActions != null)
                layoutActions.clear();

        } catch (Exception e) {
            // An exception skips the remaining steps of the try block and is only logged, at
            // verbose level.
            Log2.get(TAG).verbose(Utils.appendExceptionMessage(e, new StringBuilder("stop: ")));
        }

        Log2.get(TAG).verbose("stopped");
    }

    public final void stopXmr() {
        final String TAG = "XFA:DisplayManager";
        synchronized (xmrLock) {
            // Unbinds only when marked bound. The finally block clears the flag even when
            // unbindService throws, for example with an IllegalArgumentException when the earlier
            // bind did not register the connection.
            if (xmrBound) {
                try {
                    player.getApplicationContext().unbindService(xmrConnection);
                } catch (Exception e) {
                    Log2.get(TAG).error("stopXmr: Exception stopping XMR: %s/%s", e.getClass(), e.getMessage());
                } finally {
                    xmrBound = false;
                }
            }
        }
    }

    /**
     * Updates the schedule
     *
     * @param force - update even if an update is already queued
     */
    public final void updateSchedule(boolean force) {
        final String TAG = "XFA:DisplayManager";
        // Requests are merged: while scheduleUpdating is set, only force=true gets through. Each
        // call that gets through schedules its own DisplayTask code 5, so a forced call can queue
        // a second run next to the pending one.
        if (scheduleUpdating && !force) {
            // don't try to update the schedule when its already updating
            Log2.get(TAG).debug("updateSchedule: Schedule Update already running.");
            return;
        }
        Log2.get(TAG).verbose("updateSchedule: force: %s", force);
        scheduleUpdating = true;
        DisplayTask sh = new DisplayTask(this, 5);
        scheduler.schedule(sh, 1, TimeUnit.SECONDS); // run in 1 second to collect multiple requests
    }

    public void onEventAsync(ScheduleOverlaysEvent event) {
        // The reference is replaced as a whole. collectOverlays and PageLoadEvent read whichever
        // list is current at the time.
        scheduleOverlays = event.overlays;
    }

    /**
     * Prepares the layout a sync lead has announced and yields until its start tick.
     *
     * @param event
     */
    public void onEventBackgroundThread(SyncSubLayoutStartEvent event) {
        final String TAG = "XFA:DisplayManager";
        // Shifts the lead's tick by syncOffset into this device's uptime clock, which
        // Handler.postAtTime uses. Example: tick 50,000, offset -200 and uptime 49,300 give a
        // start time of 49,800, which is 500 ms away.
        long tick = event.tick + PlayerApplication.syncOffset;
        long now = SystemClock.uptimeMillis();
        long timeToWait = tick - now;

        Log2.get(TAG).debug("SyncSubLayoutStart: scheduleId: %s, tick: %s, delay: %s", event.scheduleId, tick, timeToWait);

        // A missing next layout counts as sequence 0, so an event for schedule id 0 is then
        // treated as already set.
        if (((layoutManager.nextLayout == null) ? 0 : layoutManager.nextLayout.layoutNode.sequence) == event.scheduleId) {
            Log2.get(TAG).debug("SyncSubLayoutStart: Next Layout set correctly");
        } else {
            Log2.get(TAG).debug("SyncSubLayoutStart: Next Layout incorrect, find sequence of next Layout and call prepare");
            if (!layoutManager.setNextLayoutToMatchSyncEvent(event.scheduleId))
                Log2.get(TAG).error("SyncSubLayoutStart: scheduleId %s not found locally, will not be able to join this sync layout.", event.scheduleId);
        }
        // The delayed start is posted even when the schedule id was not found. The start task then
        // still runs at the tick with whatever next layout is set.
        EventBus.getDefault().post(new ViewRemovedEvent(tick, true));
    }

    /**
     * Request a Screenshot of the host page
     *
     * @param e
     */
    public void onEventMainThread(ScreenShotRequestEvent e) {
        Context context = player.getApplicationContext();
        // The request flag is cleared in memory and in shared preferences before the capture, so
        // the stored flag stays false even if the capture below throws.
        PlayerSettings.screenShotRequested = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("screenShotRequested", false);
        editor.apply();

        // Take a shot
        DeviceControl di = DeviceUtils.getDeviceControl(player.getApplicationContext());
        // No screenshot is drawn here when the device captured one itself, although the request
        // flag above is still cleared.
        if (!di.takeScreenshot()) {
            View content = player.findViewById(android.R.id.content);
            View view = content.getRootView();

            // Draws the root view into an ARGB_8888 bitmap of its current size. createBitmap
            // throws when the width or height is zero.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            view.draw(canvas);

            LocationReport report = new LocationReport(player.getApplicationContext(), bitmap, 1);
            XmdsReporter.submitScreenshot(report);
        }
    }

    public void onEventAsync(CriteriaChangedEvent e) {
        // The event's force flag decides whether this request can get past an update that is
        // already queued.
        updateSchedule(e.force);
    }

    public void onEventAsync(WidgetDataUpdateEvent e) {
        try {
            WidgetData wd = FileStorage.getWidgetData(e.widgetId);
            // Fetches data when forced or when no data is stored yet; otherwise nothing is
            // requested. An unknown widget id raises WidgetDataException, which is ignored.
            if (e.force || !wd.hasData()) {
                WidgetDataTask wdt = new WidgetDataTask(player.getApplicationContext(), wd);
                XmdsReporter.submitWidgetData(wdt);
                return;
            }
        } catch (WidgetDataException wde) {
            // the WidgetData wasn't found
        } catch (Exception exception) {
            Log2.get("XFA:DisplayManager").error("onEventAsync: WidgetDataUpdateEvent: e = %s", exception.getMessage());
        }
    }

    public void onEventAsync(ScheduleSettingsEvent e) {
        scheduleActions = e.actions;
        dependantsMissing = e.dependantsMissing;
        nextScheduleCheck = e.nextCheck;
    }

    /**
     * Scale change arrived on the Bus
     *
     * @param e
     */
    public void onEventMainThread(ScaleChangedEvent e) {
        // Starts from a newly measured region and ignores the old override, so repeated scale
        // changes do not compound.
        Region size = getDisplayRegion(true);

        // Percentages of 100 or more leave the measured size as it is. Below 100, the region
        // shrinks and is anchored by position: a "-right" suffix moves it to the right edge and a
        // "bottom-" prefix moves it to the bottom. Example: 1920x1080 at 50 with "bottom-right"
        // gives 960x540 at left 960, top 540.
        if (e.percent < 100) {
            int width = size.width;
            int height = size.height;

            size.width = width * e.percent / 100;
            size.height = height * e.percent / 100;

            String position = e.position;

            if (position.endsWith("-right"))
                size.left = width - size.width;

            if (position.startsWith("bottom-"))
                size.top = height - size.height;
        }

        // Stored as the override, so layouts built later through getDisplayRegion(false) use the
        // scaled region. The current and next layouts each receive their own copy.
        sizeOverride = size;
        // SEND TO CURRENT LAYOUT
        if (layoutManager.currentLayout != null)
            layoutManager.currentLayout.resize(new Region(size));
        // SEND TO NEXT LAYOUT
        if (layoutManager.nextLayout != null)
            layoutManager.nextLayout.resize(new Region(size));
    }

    /**
     * When the XMDS Service tells us to request data
     *
     * @param event the event
     */
    public void onEventAsync(XmdsServiceEvent event) {
        XmdsServiceReceiver.schedule(player.getApplicationContext());
    }

    /**
     * Submits an image file from the given path as a screenshot
     *
     * @param e
     */
    public void onEventAsync(ScreenShotExternalEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("onEventAsync[ScreenShotExternalEvent]");

        // A missing path is reported through XmdsReporter as an error and nothing is submitted.
        if (Strings.isNullOrEmpty(e.path)) {
            String message = "External ScreenShot Event without Path";
            ErrorReport report = new ErrorReport(
                    player.getApplicationContext(),
                    1,
                    TAG,
                    message
            );
            XmdsReporter.reportError(report, true);
            return;
        }

        Log2.get(TAG).verbose("onEventAsync[ScreenShotExternalEvent]: checking path %s", e.path);

        try {
            Context context = player.getApplicationContext();

            BitmapFactory.Options options = new BitmapFactory.Options();
            File file = new File(e.path);

            InputStream inputStream = new FileInputStream(file);
            // Default options decode the whole image at full size. An unreadable file throws, and
            // the catch below reports it.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

            inputStream.close();

            LocationReport result = new LocationReport(
                    context,
                    bitmap,
                    1
            );
            XmdsReporter.submitScreenshot(result);
        } catch (Exception e3) {
            String message = Utils.appendExceptionMessage(e3, new StringBuilder("Failed to capture external screenshot: "));
            ErrorReport report = new ErrorReport(
                    player.getApplicationContext(),
                    1,
                    TAG,
                    message
            );
            XmdsReporter.reportError(report, true);
        }
    }

    /**
     * Handle a change in the schedule
     *
     * @param event
     */
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("ScheduleChangeNotifyEvent: processing a change in the schedule");
        try {
            // replaceSchedule reports whether the new main schedule matches the old one. Overlays
            // and sync schedules are refreshed in either case; only a changed main schedule forces
            // a layout switch.
            boolean identical = layoutManager.replaceSchedule(event.schedule);
            scheduledLayouts.clear();
            // An ArrayList clone is a shallow copy, so later changes to the event's list do not
            // change the overlay schedule.
            scheduledLayouts = (ArrayList) event.scheduledLayouts.clone();
            layoutManager.replaceSyncSchedule(event.syncSchedules);
            if (running) {
                // While running, overlays are reconciled on every schedule change, even when the
                // main schedule is identical.
                EventBus.getDefault().post(new OverlayManageEvent());

                if (identical) {
                    Log2.get(TAG).verbose("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                    return;
                }

                ScheduleItem nextExpected = null;

                synchronized (layoutManager.lock) {
                    if (!layoutManager.schedule.isEmpty()) {
                        // The index wraps to 0 past the end. Example: sequence 4 in a five-item
                        // schedule gives 5, which wraps to 0, so the first item is expected next.
                        int nextExpectedSequence = layoutManager.sequence + 1;
                        if (nextExpectedSequence >= layoutManager.schedule.size())
                            nextExpectedSequence = 0;
                        nextExpected = (ScheduleItem) layoutManager.schedule.get(nextExpectedSequence);
                    }
                }
                // Here isExpired on the next expected item selects the sync path. The lead
                // announces that item's sequence and a start tick syncSwitchDelay ms in the
                // future, then posts a delayed start for the same tick.
                if (PlayerSettings.isSyncLead() && nextExpected != null && nextExpected.isExpired) {
                    // We are the lead and go straight into a sync layout
                    long tick = SystemClock.uptimeMillis() + PlayerSettings.syncSwitchDelay;

                    Log2.get(TAG).debug("ScheduleChangeNotifyEvent: lead jumping straight into a sync layout, informing followers.");
                    EventBus.getDefault().post(new SyncLeadLayoutEvent(nextExpected.sequence, tick));
                    EventBus.getDefault().post(new RefreshEvent());
                    synchronized (layoutManager.lock) {
                        // Set under the same lock that start() uses to clear it.
                        layoutManager.nextLayoutTriggered = true;
                    }
                    EventBus.getDefault().post(new ViewRemovedEvent(tick, true));

                } else {
                    if (PlayerSettings.isSyncLead())
                        EventBus.getDefault().post(new SyncLeadEvent());
                    EventBus.getDefault().post(new RefreshEvent());
                    Log2.get(TAG).verbose("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");
                    synchronized (layoutManager.lock) {
                        layoutManager.nextLayoutTriggered = true;
                    }
                    // Not delayed: the start task is posted right away on the main thread.
                    EventBus.getDefault().post(new ViewRemovedEvent(SystemClock.uptimeMillis(), false));
                }
            } else {
                Log2.get(TAG).verbose("ScheduleChangeNotifyEvent: display manager not running.");
            }
        } catch (Exception e) {
            Log2.get(TAG).error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    public void onEventMainThread(LocationChangedEvent e) {
        // Sends the listener's last known location, not a location carried by the event.
        if (locationListener != null) locationListener.notifyLocationToCms(locationListener.getLastKnownLocation());
    }

    /**
     * Starts the next layout, now or at the given time.
     *
     * @param event
     */
    public void onEventMainThread(ViewRemovedEvent event) {
        final String TAG = "XFA:DisplayManager";
        try {
            if (event.delayed) {
                Log2.get(TAG).debug("LayoutStartNextEvent: Yielding until %s", event.startTime);
                // postAtTime takes an uptimeMillis timestamp. A time that has already passed runs
                // as soon as the looper gets to it.
                new Handler().postAtTime(layoutManager.layoutStartTask, event.startTime);
            } else {
                Log2.get(TAG).debug("LayoutStartNextEvent: call normal layout startNextLayout");
                new Handler().post(layoutManager.layoutStartTask);
            }
        } catch (Exception e) {
            Log2.get(TAG).error(Utils.appendExceptionMessage(e, new StringBuilder("LayoutStartNextEvent: ")));
        }
        // An interlock check is posted after every layout start request, so a missed heartbeat is
        // noticed during normal playback.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    /**
     * Submits the text of the status screen
     *
     * @param event
     */
    public void onEventAsync(InfoScreenScrapeEvent event) {
        try {
            // Nothing is sent when the player has no status reporter.
            if (player.statusReporter != null) {
                LocationReport result = new LocationReport(
                        player.getApplicationContext(),
                        "statusDialog",
                        player.statusReporter.getStatus()
                );
                XmdsReporter.submitStatus(result);
            }
        } catch (Exception e) {
            String message = Utils.appendExceptionMessage(e, new StringBuilder("Unable to scrape info screen. "));
            XmdsReporter.reportError(new ErrorReport(player.getApplicationContext(), 2, "XFA:DisplayManager", message), true);
        }
    }

    /**
     * Overlay Start Event
     *
     * @param event
     */
    public void onEventMainThread(OverlayStartEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("OverlayStartEvent: layoutId is %s", event.layout.layoutId);
        try {
            // The overlay is started only when none of its regions is running, so repeated start
            // events for a running overlay only change its stacking.
            if (!event.layout.isAnyRegionRunning())
                event.layout.start();

            // When the current main layout has priority, the main layout's views are raised
            // instead of the overlay's, so the priority layout stays on top.
            boolean isLower = (layoutManager.currentLayout != null && layoutManager.currentLayout.layoutNode.isPriority());
            if (!isLower) {
                event.layout.bringToFront();
            } else {
                layoutManager.bringToFront();
            }

            ((AbsoluteLayout) scene.view).requestLayout();
        } catch (Exception e) {
            Log2.get(TAG).error("OverlayStartEvent: e=%s", e.getMessage());
        }
    }

    public void onEventAsync(RefreshEvent e) {
        try {
            // A NullPointerException from setNextLayout is logged with Android's Log and dropped.
            // Other exceptions propagate to the bus.
            layoutManager.setNextLayout();
        } catch (NullPointerException npe) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    public void onEventAsync(XmdsStartEvent e) {
        // START THE SERVICE
        Context context = player;
        // Started through the application context. Calling startService on a service that is
        // already running delivers a new start request to it.
        Intent xs = new Intent(context.getApplicationContext(), XmdsService.class);
        context.getApplicationContext().startService(xs);
    }

    /**
     * Notice of an APK upgrade
     *
     * @param e location of the APK to install
     */
    public void onEventAsync(UpdateApkEvent e) {
        Context context = player;
        // The APK location, version code and MD5 are passed as extras to the install service.
        Intent ii = new Intent(context.getApplicationContext(), InstallService.class);
        ii.putExtra("apkLocation", e.apkLocation);
        ii.putExtra("apkVersionCode", e.apkVersionCode);
        ii.putExtra("apkMd5", e.apkMd5);
        context.getApplicationContext().startService(ii);
    }

    public void onEventAsync(XmrReconfigureEvent e) {
        final String TAG = "XFA:DisplayManager";
        // The timeout field only appears in this log line. Reconfiguring works the same whether it
        // came from a heartbeat timeout or from start().
        Log2.get(TAG).debug("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", (xmrBound) ? "bound" : "not bound", e.timeout);

        synchronized (xmrLock) {
            // Always unbinds first. When XMR is enabled, startXmr then binds again with the
            // current address, channel and key.
            if (PlayerSettings.isXmrEnabled()) {
                // stop / start the XMR service
                stopXmr();
                startXmr();
            } else {
                // stop the XMR service
                stopXmr();
            }
        }
    }

    public void onEventMainThread(OverlayEndEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("OverlayEndEvent: layoutId is %s", event.layout.layoutId);
        try {
            // stop(false) is only requested while a region is running. A layout that is still
            // stopping gets a DispatchRunnable posted 500 ms later, and destroy() is only called
            // once the layout is no longer stopping.
            if (event.layout.isAnyRegionRunning())
                event.layout.stop(false);
            if (event.layout.isStopping()) {
                // try again shortly
                Log2.get(TAG).verbose("OverlayEndEvent: layout still stopping");
                new Handler().postDelayed(new DispatchRunnable(event, 0), 500);
            } else {
                event.layout.destroy();
            }
        } catch (Exception e) {
            Log2.get(TAG).error("OverlayEndEvent: e=%s", e.getMessage());
        }
    }

    /**
     * Purge all files from the library and download them again.
     *
     * @param e
     */
    public void onEventAsync(PurgeAllEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("PurgeAllEvent: we will delete the entire library and download fresh files.");
        FileStorage.purgeLibrary(player.getApplicationContext(), new ArrayList<>(), new ArrayList<>(), true);
        // Posted right after the purge, so the service starts again and can fill the library.
        EventBus.getDefault().post(new XmdsStartEvent());
    }

    // Brings the overlays on top of the main layout
    public void onEventMainThread(StatusEvent event) {
        try {
            // The main layout is raised first. Then, unless the current layout has priority, each
            // overlay is raised in list order, so the overlays end up above it and the last one in
            // the list is on top.
            layoutManager.bringToFront();

            boolean isLower = (layoutManager.currentLayout != null && layoutManager.currentLayout.layoutNode.isPriority());

            if (!isLower) {
                for (Object overlay : overlays) {
                    Layout overlayLayout = (Layout) overlay;
                    overlayLayout.bringToFront();
                }
            }

            ((AbsoluteLayout) scene.view).requestLayout();
        } catch (Exception e) {
            String message = Utils.appendExceptionMessage(e, new StringBuilder("RegionMediaSwitchedEvent: Cannot bring overlays on top: "));
            ErrorReport report = new ErrorReport(
                    player.getApplicationContext(),
                    "XFA:DisplayManager",
                    message
            );
            XmdsReporter.reportError(report, true);
        }
    }

    /**
     * Default Layout has changed
     *
     * @param event
     */
    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        final String TAG = "XFA:DisplayManager";
        try {
            // Only the reference changes. buildLayoutRunner reads it the next time a main layout
            // is built.
            defaultLayout = event.defaultLayout;
        } catch (Exception e) {
            Log2.get(TAG).error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    public void onEventBackgroundThread(RegionExpiredEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("LayoutExpiredEvent: Layout expired: " + e.layoutName);

        ScheduleItem item = e.schedule;

        // Items whose durationText is not "0" are matched against layoutActions by layout id and
        // key. The matching entry is removed, and a schedule update that is not forced lets the
        // normal schedule come back.
        if (!item.durationText.equals("0")) {
            // we have a specifically matched entry in the layoutActions Array
            for (Object aLayoutActions : layoutActions) {
                LayoutEntry publisherAction = (LayoutEntry) aLayoutActions;
                if (publisherAction.layoutId == e.layoutId && publisherAction.key.equals(item.durationText)) {
                    Log2.get(TAG).verbose("LayoutExpiredEvent: Removing action and calling for assessing schedule.");
                    // Removing inside the for-each loop only works because the loop returns right
                    // after. A further call to next() would throw ConcurrentModificationException.
                    layoutActions.remove(publisherAction);
                    updateSchedule(false);
                    return;
                }
            }

            // no matching action was found, so we have lost track of the override
            Log2.get(TAG).error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");
            // With no match, every action is dropped, a forced update gets past any queued one,
            // and the next layout is started right away.
            layoutActions.clear();
            updateSchedule(true);

            layoutManager.triggerStartNextLayout();

        } else {
            // An overlay that expires does not start the next main layout from here.
            if (!item.hasSuffix)
                layoutManager.triggerStartNextLayout();
        }
    }

    /**
     * A region within the currently running Layout should switch to a new widget
     *
     * @param e
     */
    public void onEventMainThread(SyncSubWidgetStartEvent e) {
        // Acts only on the running layout whose sequence matches the event's layoutId. The check
        // and the region change both happen under the lock, so the current layout cannot change in
        // between.
        if (layoutManager.isCurrentLayoutActive()) {
            synchronized (layoutManager.lock) {
                if (layoutManager.currentLayout.layoutNode.sequence == e.layoutId) {
                    layoutManager.currentLayout.changeRegionToSequence(e.regionId, e.startTime, e.endTime, e.tag);
                } else {
                    Log2.get("XFA:LayoutManager").debug("changeRegionToSequence: %s SyncSubWidgetStart. Message for Layout not currently running", layoutManager.currentLayout.describe());
                }
            }
        }
    }

    /**
     * Schedules or cancels the screenshot alarm
     *
     * @param event
     */
    public void onEventBackgroundThread(ScreenShotScheduleEvent event) {
        // An interval of 0 cancels the alarm. AlarmManager.cancel matches an alarm whose
        // PendingIntent has the same request code 0 and an equal intent for ScreenShotReceiver.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        if (PlayerSettings.screenShotRequestInterval == 0) {
            Context context = player.getApplicationContext();

            Intent ssi = new Intent(context, ScreenShotReceiver.class);

            PendingIntent sender = PendingIntent.getBroadcast(context, 0, ssi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        } else {
            ScreenShotReceiver.schedule(player.getApplicationContext());
        }
    }

    /**
     * Stops a layout by its schedule id
     *
     * @param event
     */
    public void onEventBackgroundThread(ScheduleItemEvent event) {
        try {
            // Acts only while running. Overlays are reconciled afterwards when any are active.
            // Every exception is swallowed.
            if (running) {
                layoutManager.stopLayout(event.scheduleId);
                if (overlays.size() > 0) {
                    EventBus.getDefault().post(new OverlayManageEvent());
                }
            }
        } catch (Exception e) {
            // silent dismissal
        }
    }

    /**
     * Trigger the first webhook action that matches the event
     *
     * @param event
     */
    public void onEventMainThread(PageLoadEvent event) {
        final String TAG = "XFA:DisplayManager";
        // EXIT EARLY AS NOT CURRENTLY PLAYING
        if (scheduleOverlays.size() <= 0 && overlays.size() <= 0 && (layoutManager == null || !layoutManager.isCurrentLayoutActive())) {
            Log2.get(TAG).debug("WebHookTriggerActionEvent: Ignored as no running Layout");
            return;
        }
        Iterator ii = collectOverlays().iterator();
        while (ii.hasNext()) {
            // An action matches when its trigger is "webhook" with the event's hook name, when its
            // sourceId equals the target id (if that id is non-zero), and, for widget sources,
            // when the widget is on the main layout or on an overlay.
            Action oc = (Action) ii.next();
            // HookName
            if (!oc.triggerType.equals("webhook") || !event.hookName.equals(oc.triggerCode))
                continue;

            // TargetId
            if (event.targetId != 0) {
                if (oc.sourceId != event.targetId)
                    continue;
            }

            // Widget - if source is widget, it must be on screen
            if (oc.source.equals("widget")) {
                boolean match = false;
                if (layoutManager != null && layoutManager.currentLayout != null) {
                    String widget = Utils.concatIntPrefix(oc.sourceId, "");
                    if (layoutManager.currentLayout.hasWidget(widget)) {
                        match = true;
                    }
                }
                // the widget may also exist in an overlay
                if (!match) {
                    Iterator oi = overlays.iterator();
                    while (oi.hasNext()) {
                        Layout l = (Layout) oi.next();
                        if (l.hasWidget("" + oc.sourceId)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (!match)
                    continue;
            }

            // Only the first matching action runs; it is posted as an EventRunnable 20 ms later on
            // the main thread. The other matches are ignored.
            new Handler().postDelayed(new EventRunnable(oc, 0), 20);

            return;
        }
    }

    public void onEventBackgroundThread(LayoutEntry event) {
        // Under stateLock, a "replace" entry first clears earlier actions; any other mode adds to
        // them. A pending entry posts XmdsStartEvent instead of updating the schedule.
        // XmdsFullyProvisionedEvent later clears its pending flag and runs one update.
        synchronized (stateLock) {
            if (event.mode.equals("replace")) {
                layoutActions.clear();
            }
            layoutActions.add(event);

            if (event.pending) {
                EventBus.getDefault().post(new XmdsStartEvent());
            } else {
                updateSchedule(false);
            }
        }
    }

    public void onEventAsync(XmdsReportEvent e) {
        // Send pending reports
        ReportSender ls = new ReportSender(player.getApplicationContext(), 1);
        ls.reporter = XmdsReporter.instance;
        ls.reporter.executor.execute(ls);

        ReportSender ls2 = new ReportSender(player.getApplicationContext(), 0);
        ls2.reporter = XmdsReporter.instance;
        ls2.reporter.executor.execute(ls2);
    }

    public void onEventBackgroundThread(XmdsFullyProvisionedEvent event) {
        final String TAG = "XFA:DisplayManager";
        // Pending layout actions can be actioned now
        if (layoutActions.size() <= 0)
            return;
        // Every queued action becomes active at once, and one schedule update covers all of them.
        Log2.get(TAG).verbose("XmdsFullyProvisionedEvent: fully provisioned");
        Iterator li = layoutActions.iterator();
        while (li.hasNext()) {
            LayoutEntry la = (LayoutEntry) li.next();
            la.pending = false;
        }
        updateSchedule(false);
    }

    public void onEventBackgroundThread(RevertToScheduleActionEvent event) {
        final String TAG = "XFA:DisplayManager";
        // drop all layout actions
        if (layoutActions.size() > 0) {
            // Dropping every CMS layout action and updating the schedule returns playback to the
            // normal schedule.
            layoutActions.clear();
            updateSchedule(false);
        } else {
            Log2.get(TAG).debug("RevertToScheduleAction: no active layout change actions");
        }
    }

    public void onEventAsync(CommandActionEvent e) {
        final String TAG = "XFA:DisplayManager";
        try {
            // The catch covers a command code that getCommand cannot find. Otherwise the shell
            // command runs through XmdsReporter.
            ShellCommand sc = new ShellCommand(player.getApplicationContext(), 1, PlayerSettings.getCommand(e.command));
            XmdsReporter.runShell(sc);
        } catch (NoSuchElementException nse) {
            Log2.get(TAG).error("CommandActionEvent: Unknown Command %s", e.command);
        }
    }

    /**
     * WebHookDurationAction
     *
     * @param event
     */
    public void onEventMainThread(WebHookDurationActionEvent event) {
        final String TAG = "XFA:DisplayManager";
        // EXIT EARLY AS NOT CURRENTLY PLAYING
        if (layoutManager == null || layoutManager.schedule.size() <= 0 || !layoutManager.isCurrentLayoutActive()) {
            Log2.get(TAG).debug("WebHookDurationActionEvent: Ignored as no running Layout");
            return;
        }
        // find the region holding the target widget
        int regionId = -1;
        // Finds the region whose current media id equals the target widget id. regionId stays -1
        // when nothing matches or when anything throws, for example on a region id that is not a
        // number.
        Layout l = layoutManager.currentLayout;
        if (l != null) {
            try {
                Iterator ri = l.regions.iterator();
                while (ri.hasNext()) {
                    LayoutRegion mo = (LayoutRegion) ri.next();
                    if (mo.media().mediaId.equals("" + event.targetId)) {
                        regionId = Integer.parseInt(mo.regionId);
                        break;
                    }
                }
            } catch (Exception exception) {
                regionId = -1;
            }
        }
        // "expire" passes the region id to sendTapEvent, even when it is -1. "extend" and "set"
        // only act while a region of the current layout is running. "set" walks the regions itself
        // and calls setDuration on every region whose id matches.
        switch (event.action) {
            case "expire":
                layoutManager.sendTapEvent(regionId);
                break;
            case "extend":
                synchronized (layoutManager.lock) {
                    if (layoutManager.currentLayout != null && layoutManager.currentLayout.isAnyRegionRunning()) {
                        layoutManager.currentLayout.extendWidgetDuration(regionId, event.duration);
                    }
                }
                break;
            case "set":
                synchronized (layoutManager.lock) {
                    if (layoutManager.currentLayout != null && layoutManager.currentLayout.isAnyRegionRunning()) {
                        for (LayoutRegion mo : (CopyOnWriteArrayList<LayoutRegion>) layoutManager.currentLayout.regions) {
                            if (mo.regionId.equals("" + regionId)) {
                                mo.media().setDuration(event.duration);
                            }
                        }
                    }
                }
                break;
            default:
                Log2.get(TAG).verbose("WebHookDurationActionEvent: unmatched trigger: %s", event.action);
                break;
        }
    }

    /**
     * Adds and removes overlays so that they match the schedule
     *
     * @param event
     */
    public void onEventBackgroundThread(OverlayManageEvent event) {
        final String TAG = "XFA:DisplayManager";
        Iterator li = null;
        Layout l = null;

        int i;
        try {
            // First pass: each running overlay must still equal a scheduled item, and that item's
            // file must have the same lastModified as the layout. Overlays that pass get a start
            // event; the others get an end event and are removed.
            for (i = 0; i < overlays.size(); i++) {
                l = (Layout) overlays.get(i);
                boolean exists = false;
                Iterator lii = scheduledLayouts.iterator();
                while (lii.hasNext()) {
                    ScheduleItem si = (ScheduleItem) lii.next();

                    // check the last modified date of this overlay
                    File xlf = FileStorage.getFile(player, si.fileName);
                    // lastModified returns 0 for a missing file, so an overlay whose file is gone
                    // counts as modified unless its own fileModified is also 0.
                    long fileModified = xlf.lastModified();

                    // check that it is still scheduled AND that it hasn't been modified
                    if (si.equals(l.layoutNode) && fileModified == l.fileModified) {
                        exists = true;
                        EventBus.getDefault().post(new OverlayStartEvent(l));
                        break;
                    }
                }
                // The layout is no longer scheduled or has been modified
                if (!exists) {
                    OverlayEndEvent endEvent = new OverlayEndEvent();
                    endEvent.layout = l;
                    EventBus.getDefault().post(endEvent);
                    // i is decremented after a removal so the element that shifted into index i is
                    // not skipped. Example: removing index 1 of three moves the old index 2 into
                    // index 1, and i-- followed by i++ visits it.
                    overlays.remove(l);
                    i--;
                }
            }
            // Loop over schedule
            Iterator lii = scheduledLayouts.iterator();
            // Second pass: scheduled items with no running overlay are built and started. An
            // existing overlay that has stopped only gets a start event.
            while (lii.hasNext()) {
                ScheduleItem si = (ScheduleItem) lii.next();

                // is this overlay already running?
                Iterator oii = overlays.iterator();
                boolean exists = false;
                while (oii.hasNext()) {
                    Layout al = (Layout) oii.next();

                    if (si.equals(al.layoutNode)) {
                        if (!al.isAnyRegionRunning()) {
                            EventBus.getDefault().post(new OverlayStartEvent(al));
                        }
                        exists = true;
                        break;
                    }
                }
                // it doesn't exist, we need to create and run it
                if (!exists) {
                    l = new Layout(player, getDisplayRegion(false), si, scene);
                    l.constructFromFile();
                    if (l.canRun()) {
                        // isDefault records whether the overlay could run: true when it was added,
                        // false when canRun failed and the layout was destroyed.
                        si.isDefault = true;
                        overlays.add(l);
                        EventBus.getDefault().post(new OverlayStartEvent(l));
                    } else {
                        // unable to display overlay
                        si.isDefault = false;
                        l.destroy();
                    }
                }
            }

            // Rebuilt from the final overlay list, so the scene's ids match the overlays kept. The
            // interlock log reports this count as countOverlays.
            scene.overlayIds.clear();
            li = overlays.iterator();
            while (li.hasNext()) {
                l = (Layout) li.next();
                int id = l.instanceId;
                scene.overlayIds.add(id);
            }

        } catch (Exception e) {
            Log2.get(TAG).error("OverlayManageEvent: e=%s", e.getMessage());
        }
    }

    /**
     * Periodic health check
     *
     * @param e
     */
    public void onEventAsync(HeartBeatEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("HeartBeatEvent: Received at %s", Formats.DATE_TIME.print(new DateTime()));

        // Remove any interlock fault
        FaultManager.getInstance().faults.remove("HeartBeatInterlockEvent");

        // Set before the checks below, so HeartBeatInterlockEvent sees this beat even if a later
        // step throws.
        lastHeartBeat = new LocalDateTime();

        boolean networkConnected = DeviceUtils.isNetworkConnected(player.getApplicationContext());
        // The server counts as reachable when checking the service URL with "?what" returns a
        // non-zero result.
        PlayerApplication.serverReachable = UrlChecker.check(player.getApplicationContext(), PlayerSettings.xmdsUrl + "?what", false) != 0;
        boolean xmdsAvailable = PlayerApplication.isXmdsAvailable();

        // XMR counts as unresponsive when its last message is too old
        DateTime lastXmrHeartbeat = PlayerApplication.xmrHeartbeatTime();
        // XMR counts as unresponsive when its last message is more than 15 minutes old. Example: a
        // last message at 10:00 gives a deadline of 10:15, so a beat at 10:16 finds it
        // unresponsive.
        BaseDateTime xmrDeadline = lastXmrHeartbeat.plusMinutes(15);
        boolean xmrUnresponsive = xmrDeadline.getMillis() < TimeUtils.toMillis(new DateTime());

        // Only one of these branches runs, in this order: XMR reconfigure (which needs the network
        // and the service up), network down, service not available, then an app restart when the
        // process is not in the foreground. A background player with no network is reported, not
        // restarted.
        if (PlayerSettings.isXmrEnabled() && xmrUnresponsive && networkConnected && xmdsAvailable) {
            DateTime end = PlayerApplication.xmrHeartbeatTime();
            DateTime now = new DateTime();
            Period period = new Period(end, now);

            String message = "HeartBeatEvent: XMR unresponsive, issue reconfigure."
                    + " Last HeartBeat: "
                    + Durations.get().format(period);
            ErrorReport report = new ErrorReport(
                    player.getApplicationContext(),
                    1,
                    TAG,
                    message
            );
            XmdsReporter.reportError(report, true);

            // timeout=true only shows up in the XmrReconfigureEvent handler's log line.
            XmrReconfigureEvent event = new XmrReconfigureEvent(0);
            event.timeout = true;
            EventBus.getDefault().post(event);

        } else if (!networkConnected) {
            Period period = DeviceUtils.getDowntimePeriod();
            String message = "HeartBeatEvent: Network currently down "
                    + (period != null ? Durations.get().format(period) : "");
            ErrorReport report = new ErrorReport(player.getApplicationContext(), 1, TAG, message);
            XmdsReporter.reportError(report, true);

        } else if (!xmdsAvailable) {
            String message = "HeartBeatEvent: XMDS not available.";
            ErrorReport report = new ErrorReport(player.getApplicationContext(), 1, TAG, message);
            XmdsReporter.reportError(report, true);
        } else if (!isInForeground()) {
            new AppRestarter(player.getApplicationContext()).restart();
        }

        // IF webServer is null or not running, restart
        if (webServer == null) {
            // A null server is started straight away. An existing one is checked at its status
            // path and restarted when the request fails or returns a code outside 200–299.
            String message = "HeartBeatEvent: Local Web Server isn't running (it is null). Start again.";
            ErrorReport report = new ErrorReport(player.getApplicationContext(), 2, TAG, message);
            XmdsReporter.reportError(report, true);

            startWebServer();

        } else {
            Request request = new Request.Builder()
                    .url(PlayerSettings.getLocalServerAddress() + "status")
                    .build();
            try {
                // execute() is synchronous and blocks this async handler thread until the local
                // server answers or the client times out.
                Response response = XmdsClient.httpClient.newCall(request).execute();

                if (!response.isSuccessful()) {
                    response.close();
                    throw new Exception("Web Server status return unsuccessful");
                }

                // Closing the body releases the connection back to the OkHttp client's pool.
                if (response.body() != null)
                    response.body().close();

            } catch (Exception e2) {
                String message = Utils.appendExceptionMessage(e2, new StringBuilder("HeartBeatEvent: Local Web Server isnt running. e = "));
                ErrorReport report = new ErrorReport(player.getApplicationContext(), 1, TAG, message);
                XmdsReporter.reportError(report, true);

                // restart web server
                startWebServer();
            }
        }

        player.runOnUiThread(new DispatchRunnable(scene, 1));

        // When isOlderThan(300) reports the last sync message as old, a follower goes back to its
        // own schedule.
        if (PlayerSettings.isSyncFollower() && PlayerApplication.isOlderThan(300)) {
            Log2.get(TAG).info("HeartBeatEvent: %s, last sync message is old, reverting to normal scheduling", PlayerApplication.syncTime());
            EventBus.getDefault().post(new SyncSubScheduleNormalEvent());
        }

        EventBus.getDefault().post(new ExpiredCheckEvent());

        CriteriaManager criteriaManager = CriteriaManager.getInstance();
        // Criteria entries that match TypedPredicate(0) are removed from the shared store in
        // place.
        Log2.get("CriteriaManager").verbose("clearExpired");
        ((HashMap) criteriaManager.store).entrySet().removeIf(new TypedPredicate(0));

        // Check to see if we are late for our scheduled check
        if (nextScheduleCheck != null && new LocalDateTime().minusMinutes(15).isAfter(nextScheduleCheck)) {
            // A check more than 15 minutes overdue is reported, and a criteria change is posted to
            // start a schedule update.
            org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            String message = "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: "
                    + formatter.print(nextScheduleCheck);
            ErrorReport report = new ErrorReport(player.getApplicationContext(), 1, TAG, message);
            XmdsReporter.reportError(report, true);

            EventBus.getDefault().post(new CriteriaChangedEvent(0));
        }
    }

    public void onEventBackgroundThread(SyncSubLayoutNextEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("SyncSubLayoutNext: scheduleId: %s", e.scheduleId);
        // Same sequence check as SyncSubLayoutStart, but it only prepares the next layout; no
        // start is posted.
        if (((layoutManager.nextLayout == null) ? 0 : layoutManager.nextLayout.layoutNode.sequence) == e.scheduleId) {
            Log2.get(TAG).verbose("SyncSubLayoutNext: Next Layout set correctly");
        } else {
            Log2.get(TAG).verbose("SyncSubLayoutNext: Next Layout incorrect, find sequence of next Layout and call prepare");
            if (!layoutManager.setNextLayoutToMatchSyncEvent(e.scheduleId)) {
                Log2.get(TAG).error("SyncSubLayoutNext: scheduleId %s not found locally, cannot prepare it yet.", e.scheduleId);
            }
        }
    }

    /**
     * Execute a specific action based on the action properties
     *
     * @param e
     */
    public void onEventMainThread(ExecuteActionEvent e) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("ExecuteActionEvent: received %s event to action.", e.action.actionType);
        // One action at a time: actions that arrive while actionInProgress is set are dropped, not
        // queued. The flag is set and checked under stateLock.
        synchronized (stateLock) {
            // only run this if the current display is playing
            if (layoutManager == null || !layoutManager.isCurrentLayoutActive()) {
                Log2.get(TAG).debug("ExecuteActionEvent: layout not running");
                return;
            }
            // prior to running the action, check we're not already running one
            if (!actionInProgress) {
                actionInProgress = true;
                try {
                    if (e.action.actionType.equals("navWidget")) {
                        // navWidget: a widget that is not in the main layout is searched for in
                        // the overlays' drawers, and only the first overlay holding it acts.
                        // Target "screen" calls executeShellCommand; any other target calls
                        // showWidget on the target region.
                        if (!layoutManager.hasRegion(e.action.widgetId)) {
                            // look for the widget in our overlays
                            Iterator li = overlays.iterator();
                            while (li.hasNext()) {
                                Layout l = (Layout) li.next();
                                if (l.drawer != null && l.drawer.find(e.action.widgetId) != null) {
                                    if (e.action.target.equals("screen")) {
                                        l.executeShellCommand(e.action.widgetId);
                                    } else {
                                        l.showWidget(e.action.targetId, e.action.widgetId);
                                    }
                                    break;
                                }
                            }
                        } else {
                            if (e.action.target.equals("screen")) {
                                layoutManager.sendCommand(e.action.widgetId);
                            } else {
                                layoutManager.sendTouchEvent(e.action.targetId, e.action.widgetId);
                            }
                        }
                    } else if (e.action.actionType.equals("previous")) {
                        if (e.action.target.equals("screen")) {
                            // previous and next with target "screen" move the main layout; any
                            // other target sends a key or tap event to the target region.
                            layoutManager.layoutPrevious();
                        } else {
                            layoutManager.sendKeyEvent(e.action.targetId);
                        }
                    } else if (e.action.actionType.equals("next")) {
                        if (e.action.target.equals("screen")) {
                            new Handler().post(layoutManager.layoutStartTask);
                        } else {
                            layoutManager.sendTapEvent(e.action.targetId);
                        }
                    } else if (e.action.actionType.equals("navLayout")
                            || e.action.actionType.equals("navToLayout")) {

                        // look up the layout id by its code
                        FileStorage fs = FileStorage.getInstance(player.getApplicationContext());
                        String code = e.action.layoutCode;
                        // The layout code is looked up in file storage's code table. An unknown
                        // code leaves id 0, which counts as not found. A null code makes
                        // Hashtable.containsKey throw NullPointerException, which is caught and
                        // also leaves 0.
                        Hashtable layoutCodes = fs.layoutCodes;
                        int id = 0;
                        try {
                            if (layoutCodes.containsKey(code))
                                id = (Integer) layoutCodes.get(code);
                        } catch (NullPointerException npe) {
                        }
                        if (id != 0)
                            layoutManager.layoutChangeTo(id);
                        else
                            Log2.get(TAG).debug("ExecuteActionEvent: layout code %s not found", e.action.layoutCode);

                    } else if (e.action.actionType.equals("command")) {
                        if (e.action.target.equals("screen")) {
                            ShellCommand sc = new ShellCommand(player.getApplicationContext(), 1, PlayerSettings.getCommand(e.action.commandCode));
                            XmdsReporter.runShell(sc);
                        } else {
                            Log2.get(TAG).debug("ExecuteActionEvent: command actions must be targeted to the screen");
                        }
                    } else {
                        Log2.get(TAG).debug("ExecuteActionEvent: unknown action type %s", e.action.actionType);
                    }
                } catch (Exception e2) {
                    Log2.get(TAG).error("ExecuteActionEvent: exception = %s", e2.getMessage());
                }
                // unlock the state flag after a set period
                new Handler().postDelayed(new DisplayTask(this, 4), 1500);
            } else {
                Log2.get(TAG).debug("ExecuteActionEvent: prior action still being handled.");
            }
        }
    }

    /**
     * Return to our own schedule after a sync layout
     *
     * @param event
     */
    public void onEventBackgroundThread(SyncSubScheduleNormalEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("SyncSubScheduleNormal");
        // Only a follower that is showing a sync layout (layoutNode.isExpired) leaves it, by
        // posting a ViewRemovedEvent with no arguments.
        if (PlayerSettings.isSyncFollower() && layoutManager.currentLayout != null && layoutManager.currentLayout.layoutNode.isExpired) {
            Log2.get(TAG).verbose("SyncSubScheduleNormal: currently synced, return to normal.");
            EventBus.getDefault().post(new ViewRemovedEvent());
        }
    }

    // Checks that heartbeats still arrive and logs the state of the scene
    public void onEventAsync(HeartBeatInterlockEvent e) {
        final String TAG = "XFA:DisplayManager";
        // A heartbeat counts as missed when the last one is older than the receiver interval plus
        // 5 minutes. Example: with an interval of 900,000 ms, a last beat at 10:00 is flagged from
        // just after 10:20.
        if (lastHeartBeat != null && new LocalDateTime().minusMillis(HeartBeatReceiver.interval).minusMinutes(5).isAfter(lastHeartBeat)) {
            Log2.get(TAG).info("HeartBeatInterlockEvent: We have missed our heart beat, try to restart that.");
            // The fault is removed again by the next HeartBeatEvent. A heartbeat is run right away
            // and the alarm is set again through HeartBeatReceiver.schedule.
            FaultManager.addFault("HeartBeatInterlockEvent", 1005, "Heartbeat missed. Android alarm missed.");
            EventBus.getDefault().post(new HeartBeatEvent());
            HeartBeatReceiver.schedule(player.getApplicationContext(), 300000);
        }

        ViewGroup view = (AbsoluteLayout) scene.view;

        JSONObject info = new JSONObject();
        JSONArray elements = new JSONArray();

        int orphans = 0;

        try {
            // Builds a JSON snapshot of every child of the scene view: its tag, its index, and
            // whether the scene treats it as orphaned. The prior, current and next instance ids
            // and the view counts are added after the loop.
            for (int i = 0; i < view.getChildCount(); i++) {

                View v = view.getChildAt(i);

                JSONObject restart = new JSONObject();
                restart.put("id", v.getTag());
                restart.put("view", view.indexOfChild(v));
                // A child without a tag is listed but never counted as an orphan.
                if (v.getTag() != null && scene.isOrphaned(v.getTag().toString())) {
                    orphans++;
                    restart.put("orphaned", true);
                }

                elements.put(restart);
            }

            info.put("prior", scene.previousInstanceId);
            info.put("current", scene.currentInstanceId);
            info.put("next", scene.nextInstanceId);

            info.put("countOverlays", scene.overlayIds.size());
            info.put("countDataConnectors", scene.dataConnectorIds.size());

            info.put("count", view.getChildCount());
            info.put("orphans", orphans);

            info.put("views", elements);
        } catch (Exception e2) {
            // On a JSON error, the message is logged, and the partial snapshot is still logged
            // below.
            Log2.get("XFA:Scene").verbose("logState: %s", e2.getMessage());
        }

        Log2.get("XFA:Scene").verbose("logState: %s", info.toString());
    }

    /**
     * Widget data has become available, notify the running layouts
     *
     * @param wda
     */
    public void onEventMainThread(WidgetDataAvailableEvent wda) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).debug("WidgetDataAvailableEvent: %s", wda.data);

        // The current layout is notified only while it is running, and under the lock. Every
        // overlay is notified regardless of its state.
        synchronized (layoutManager.lock) {
            if (layoutManager.currentLayout != null
                    && layoutManager.currentLayout.isAnyRegionRunning()) {
                layoutManager.currentLayout.notifyWidgets(wda.data);
            }
        }
        Iterator li = overlays.iterator();
        while (li.hasNext()) {
            Layout l = (Layout) li.next();
            l.notifyWidgets(wda.data);
        }
    }

    /**
     * The Data Connectors have been processed and we want to update the active ones in place.
     *
     * @param event
     */
    public void onEventMainThread(ScheduleDataConnectorUpdateEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: there are %s data connectors currently", dataConnectors.size());

        // schedule - what the schedule wants
        ArrayList schedule = event.connectors;

        // dataConnectorIds is rebuilt from scratch: kept connectors are added in the first loop
        // and new ones in the second.
        scene.dataConnectorIds.clear();

        Iterator li = dataConnectors.iterator();
        while (li.hasNext()) {
            DataConnector existingDataConnector = (DataConnector) li.next();

            // indexOf and contains rely on DataConnector.equals to pair a running connector with
            // its scheduled entry. The script and params are then compared separately.
            int scheduledIndex = schedule.indexOf(existingDataConnector);
            if (scheduledIndex == -1) {
                Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: removing data connector %s which is no longer scheduled", existingDataConnector.describe());
                existingDataConnector.stop(scene);
                // Removing through the iterator keeps the ArrayList iteration valid.
                li.remove();
                continue;
            }
            DataConnector scheduledDataConnector = (DataConnector) schedule.get(scheduledIndex);
            // A changed script or params stops and drops the running connector. The second loop
            // then no longer finds it and starts the scheduled instance in its place.
            if (!Objects.equals(existingDataConnector.js, scheduledDataConnector.js) || !Objects.equals(existingDataConnector.params, scheduledDataConnector.params)) {
                Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: restarting data connector %s as its content has changed", existingDataConnector.describe());
                existingDataConnector.stop(scene);
                li.remove();
                continue;
            }
            // Contents are identical, keep the existing instance
            scene.dataConnectorIds.add(existingDataConnector.instanceId);
        }

        // create the new ones
        li = event.connectors.iterator();
        while (li.hasNext()) {
            DataConnector scheduledDataConnector = (DataConnector) li.next();

            if (!dataConnectors.contains(scheduledDataConnector)) {
                Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: new data connector %s", scheduledDataConnector.describe());
                dataConnectors.add(scheduledDataConnector);
                int dcId = scheduledDataConnector.instanceId;
                scene.dataConnectorIds.add(dcId);
                // A scheduled connector that already has a web view is tracked without creating a
                // second one.
                if (scheduledDataConnector.webView == null) {
                    Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: starting data connector %s", scheduledDataConnector.describe());
                    Context c = player.getApplicationContext();
                    Log2.get("DataConnector").verbose("start: %s, dataSetId: %s", dcId, scheduledDataConnector.dataSetId);

                    // a hidden web view runs the data connector
                    scheduledDataConnector.webView = new WebView(c);
                    WebSettings settings = scheduledDataConnector.webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setAllowFileAccess(true);
                    scheduledDataConnector.webView.setWebChromeClient(new ChromeClient(scheduledDataConnector, 0));
                    scheduledDataConnector.webView.setWebViewClient(new WebClient(scheduledDataConnector, 0));
                    // A 1x1 pixel view at -2,-2 stays attached to the scene but out of sight.
                    scheduledDataConnector.webView.setLayoutParams(new AbsoluteLayout.LayoutParams(1, 1, -2, -2));
                    // The interface is exposed to the page's scripts as the global object named
                    // Android.
                    scheduledDataConnector.webView.addJavascriptInterface(new DataConnectorInterface(), "Android");
                    // Loads the page from the local web server, so the connector only works while
                    // startWebServer has succeeded. The page runs the connector's own script (js).
                    scheduledDataConnector.webView.loadUrl(PlayerSettings.getLocalServerAddress() + "data_connector.html?js=" + Uri.encode(scheduledDataConnector.js));
                    View webView = scheduledDataConnector.webView;
                    // The view is tagged "<instanceId>_dataConnector", and this tag is what the
                    // interlock log records for it.
                    webView.setTag(dcId + "_dataConnector");
                    ((AbsoluteLayout) scene.view).addView(webView);
                }
            }
        }
        Log2.get(TAG).verbose("ScheduleDataConnectorUpdateEvent: there are %s data connectors after event", dataConnectors.size());
    }

    /**
     * Layout event - from the playback manager via the event bus
     *
     * @param event
     */
    public void onEventAsync(LayoutEvent event) {
        // statManager is read once, so stop() setting it to null partway through does not affect
        // this event. Events are ignored before start() and after stop().
        CachedValueStore store = statManager;
        if (store == null)
            return;

        try {
            // CachedValueStore.LOCK serialises all record changes, because async handlers for
            // different events can run at the same time.
            synchronized (CachedValueStore.LOCK) {
                String key = event.key;
                Log2.get("XFA:StatManager").verbose("playbackStateChangedEvent: %s. key: %s", event.action, key);

                // An end event closes the open record with the same key: it sets endTime and
                // removes the record. The record then gains location, criteria and tag engagements
                // before it can be submitted.
                if (event.action.equals("layout_end") || event.action.equals("widget_end")) {
                    // We might not have a record open if we started part way through
                    if (store.entries.containsKey(key)) {
                        Report report = (Report) store.entries.get(key);
                        report.endTime = event.time;

                        store.entries.remove(key);

                        // Recording geo locations on proof of play
                        if (PlayerSettings.recordGeoLocationOnProofOfPlay && GeoManager.hasFix) {
                            report.addLocation(Engagement.createLocationString(GeoManager.lastAcceptedLocation));

                            // Once the end time is known, location engagements, and criteria
                            // engagements just below, get the full run duration.
                            int duration = report.getDuration();
                            for (Engagement e : (ArrayList<Engagement>) report.engagements) {
                                if (e.mTag.startsWith("LOCATION")) {
                                    e.mDuration = duration;
                                }
                            }
                        }

                        int duration = report.getDuration();
                        for (Engagement e : (ArrayList<Engagement>) report.engagements) {
                            if (e.mTag.startsWith("CRITERIA|")) {
                                e.mDuration = duration;
                            }
                        }

                        // Write all tags of the run as engagements
                        for (Object tag : (ArrayList<String>) event.tags) {
                            // Each tag of the run becomes its own engagement carrying the run's
                            // duration.
                            Engagement tagEngagement = Engagement.createForTag((String) tag, report.getDuration(), 1);
                            report.engagements.add(tagEngagement);
                        }

                        // Submit report immediately?
                        if (event.submit) {
                            // A copy is submitted, and only when stats are enabled. With submit
                            // false, nothing is sent from here.
                            Report clonedReport = new Report(report);
                            if (PlayerSettings.statsEnabled) {
                                clonedReport.reporter = XmdsReporter.instance;
                                clonedReport.reporter.executor.execute(clonedReport);
                            }
                        }
                    } else {
                        Log2.get("XFA:StatManager").debug("Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s", event.action, event.layoutId, event.widgetId);
                    }

                    // count the plays of this layout
                    if (event.action.equals("layout_end")) {
                        // clear the counts if they are not from this hour (the cap is per hour)
                        if (store.lastClear.isBefore(CachedValueStore.periodStart()))
                            store.playCounts.clear();

                        // Counts are kept per event regionId and are wiped when lastClear is
                        // before CachedValueStore.periodStart(). Example: two layout_end events
                        // for region 7 in the same period leave a count of 2 for key 7.
                        int regionId = event.regionId;
                        HashMap counts = store.playCounts;
                        int count = 0;
                        if (counts.containsKey(regionId)) {
                            try {
                                count = (Integer) counts.get(regionId);
                            } catch (NullPointerException npe) {
                            }
                        }
                        counts.put(regionId, count + 1);
                        store.lastClear = new LocalDateTime();

                        // if the campaign has used up all of it's plays - refresh the schedule
                        if (event.maxPlays > 0 && store.getPlayCount(event.regionId) >= event.maxPlays) {
                            // Reaching maxPlays posts a criteria change so the schedule is checked
                            // again. A maxPlays of 0 or less means no cap is checked.
                            EventBus.getDefault().post(new CriteriaChangedEvent());
                        }
                    }
                } else if (event.action.equals("layout_start")) {
                    // A start event opens a record under event.key with criteria engagements and,
                    // when enabled and a fix exists, a starting location engagement.
                    Report report = new Report(store.context, event.regionId, event.layoutId);
                    report.startTime = event.time;

                    CriteriaManager.getInstance().addEngagements(report);

                    // Recording geo locations on proof of play
                    if (PlayerSettings.recordGeoLocationOnProofOfPlay && GeoManager.hasFix) {
                        Engagement e = Engagement.createForLocation(GeoManager.lastAcceptedLocation, "LOCATION", 0, 1);
                        report.engagements.add(e);
                    }

                    store.entries.put(key, report);
                } else if (event.action.equals("widget_start")) {
                    // Same as layout_start, but the record also carries the widget id.
                    Report report = new Report(store.context, event.regionId, event.layoutId, event.widgetId);
                    report.startTime = event.time;
                    CriteriaManager.getInstance().addEngagements(report);

                    // Recording geo locations on proof of play
                    if (PlayerSettings.recordGeoLocationOnProofOfPlay && GeoManager.hasFix) {
                        Engagement ie = Engagement.createForLocation(GeoManager.lastAcceptedLocation, "LOCATION", 0, 1);
                        report.engagements.add(ie);
                    }

                    store.entries.put(key, report);
                } else {
                    Log2.get("XFA:StatManager").debug("Unknown record type: %s", event.action);
                }
            }
        } catch (Exception e) {
            Log2.get("XFA:StatManager").error("Error processing playback state change: e = %s", e.getMessage());
        }
    }

    /**
     * Show info screen event
     *
     * @param event
     */
    public void onEventMainThread(ShowInfoScreenEvent event) {
        Log2.get("XFA:DisplayManager").verbose("ShowInfoScreenEvent");

        if (player != null) {
            // Ignored while the info screen is already showing. Otherwise it is toggled on, and a
            // PlayerTask is posted seconds × 1000 ms later; the 1000L keeps the multiplication in
            // long.
            int seconds = event.seconds;
            if (player.infoScreenShowing) {
                Log2.get("XFA:Player").verbose("showInfoScreen: already shown");
                return;
            }
            player.toggleInfoScreen();
            // hide it again after the given seconds
            new Handler().postDelayed(new PlayerTask(player, 1), seconds * 1000L);
        }
    }

    public void onEventMainThread(RequestedOrientationChangedEvent event) {
        Log2.get("XFA:DisplayManager").verbose("RequestedOrientationChangedEvent");
        if (player != null) {
            player.applyOrientation(false);
        }
    }

    public void onEventMainThread(DeviceConfigChangedEvent event) {
        Log2.get("XFA:DisplayManager").verbose("DeviceConfigChangedEvent");
        // Runs on the main thread. applyDeviceConfig catches and logs its own failures.
        applyDeviceConfig(event);
    }

    public void onEventMainThread(PowerTimersChangedEvent event) {
        final String TAG = "XFA:DisplayManager";
        Log2.get(TAG).verbose("PowerTimersChangedEvent");

        try {
            DeviceControl deviceControl = DeviceUtils.getDeviceControl(player.getApplicationContext());
            // A failure is only logged.
            deviceControl.setPowerTimers(event.timers);
        } catch (Exception e) {
            Log2.get(TAG).error("PowerTimersChangedEvent: e = %s", e.getMessage());
        }
    }

    public void onEventAsync(AdspaceEvent event) {
        // Ignored while stopped, since stop() sets the manager to null.
        if (adspaceManager != null)
            adspaceManager.restart();
    }

    public void onEventAsync(ClearLogsEvent event) {
        FaultManager.removeSystemFault();

        Context context = player.getApplicationContext();
        new LogCleaner(context).clean();
    }

    /**
     * Whether this app's process is the one in the foreground.
     */
    public static boolean isInForeground() {
        // getMyMemoryState fills in the calling process's importance. Lower values mean more
        // important, so any value up to IMPORTANCE_FOREGROUND counts as foreground.
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
