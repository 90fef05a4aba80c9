/*
 * Runs a collection from the CMS as an Android started service: onStartCommand claims the static
 * running flag and hands collect to a new thread, which loads the settings, registers, walks the
 * required files through fetch and fetchApk, then reports the inventory, reads the schedule and
 * posts bus events. The running flag, the static widget map in FileStorage and the monitor of
 * XmdsReporter.instance are the state shared with other threads. The library is purged and full
 * provisioning announced only when every file and the schedule came through. Listener, registered
 * once from onCreate, reacts to bus events on EventBus background threads.
 */
package uk.org.galrivio.xmds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;

import app.core.CriteriaManager;
import app.core.FileStorage;
import app.events.CmsConnectionChangedEvent;
import app.events.CriteriaChangedEvent;
import app.events.UpdateApkEvent;
import app.events.WeatherRequest;
import app.events.XmdsFullyProvisionedEvent;
import app.events.XmdsReportEvent;
import app.events.XmdsStartEvent;
import app.events.XmrReconfigureEvent;
import app.tasks.WidgetDataTask;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;

/**
 * One collection from the CMS per start, on its own thread: register (and take the settings),
 * fetch the required files that are missing or changed, the schedule and the widget data, tell
 * the CMS what the library holds, then let the display manager re-assess the schedule and send
 * the queued logs and stats. A start while a collection runs is dropped.
 */
public class XmdsService extends Service
{
    public static final String TAG = "XmdsService";
    /**
     * Shared by onStartCommand and the collection thread; only the caller whose compareAndSet
     * flips it from false to true gets to start a collection.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Holds the one subscriber that Listener.subscribe registers, so later onCreate calls register
     * nothing more.
     */
    public static Listener listener;

    @Override
    public void onCreate() {
        super.onCreate();
        Listener.subscribe(getApplicationContext());
    }

    /**
     * Android calls this on the main thread, so the network work of collect goes to its own thread
     * and this returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (!running.compareAndSet(false, true)) {
            Log2.setTag(TAG).debug("onStartCommand: a collection is already running");
            return START_NOT_STICKY;
        }
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    collect(context);
                } catch (Exception e) {
                    Log2.setTag(TAG).error("collect: e = %s", e.getMessage());
                } finally {
                    // Cleared in finally, so an early return or an exception inside collect still
                    // lets the next start run a collection.
                    running.set(false);
                    // stopSelf with this startId stops the service only if no newer start has
                    // arrived since.
                    stopSelf(startId);
                }
            }
        }, "XmdsCollection").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is used through startService only.
        return null;
    }

    /** Starts a collection now (the first one after the app starts, for one). */
    public static void start(Context context) {
        context.startService(new Intent(context.getApplicationContext(), XmdsService.class));
    }

    public static void collect(Context context) {
        // Settings are reloaded on every collection, so changes made between runs are picked up
        // here.
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(context), context, false);
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            Log2.setTag(TAG).debug("collect: no CMS configured");
            return;
        }
        if (!XmdsClient.register(context)) {
            Log2.setTag(TAG).info("collect: not registered, %s", XmdsClient.lastStatusMessage);
            return;
        }
        FileStorage storage = FileStorage.getInstance(context);
        try {
            storage.ensureInitialised();
        } catch (Exception e) {
            XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_ERROR, TAG, "Library not available: " + e.getMessage()), true);
            return;
        }

        boolean complete = true;
        ArrayList<XmdsClient.RequiredFile> files;
        try {
            files = XmdsClient.requiredFiles(context);
        } catch (Exception e) {
            Log2.setTag(TAG).error("collect: required files, e = %s", e.getMessage());
            return;
        }
        // Decided once before the loop, so every file in this pass uses the same answer even if
        // the loop runs past the end of the window.
        boolean inDownloadWindow = isInWindow(PlayerSettings.downloadStartWindow, PlayerSettings.downloadEndWindow);
        // The monitor of XmdsReporter.instance is held through the whole download loop, so any
        // other code that synchronizes on that object waits until every file has been handled.
        synchronized (XmdsReporter.instance) {
            for (XmdsClient.RequiredFile file : files) {
                try {
                    // One false result or one exception leaves complete false for the rest of the
                    // run, which later skips the purge and the fully provisioned event.
                    complete &= fetch(context, storage, file, inDownloadWindow);
                } catch (Exception e) {
                    complete = false;
                    XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_ERROR, TAG, "Unable to download " + file.saveAs + ": " + e.getMessage()), true);
                }
            }
        }
        try {
            // Runs after fetch has set each file's complete flag; a failure here is only logged
            // and does not clear complete.
            XmdsClient.mediaInventory(context, files);
        } catch (Exception e) {
            Log2.setTag(TAG).debug("collect: media inventory, e = %s", e.getMessage());
        }
        try {
            if (XmdsClient.schedule(context)) {
                Log2.setTag(TAG).debug("collect: the schedule changed");
            }
        } catch (Exception e) {
            complete = false;
            XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_ERROR, TAG, "Unable to get the schedule: " + e.getMessage()), true);
        }
        // Recorded even when the run was incomplete, since the CMS was still reached.
        XmdsClient.lastSyncTime = new LocalDateTime();
        EventBus.getDefault().post(new CriteriaChangedEvent());
        if (complete) {
            // Files the CMS no longer lists leave the library; the schedule and the ad exchange's
            // creatives ("axe_") are the player's own.
            ArrayList<String> required = new ArrayList<>();
            // schedule.xml is kept even though the CMS does not list it among the required files.
            ArrayList<String> keep = new ArrayList<>(Collections.singletonList("schedule.xml"));
            for (XmdsClient.RequiredFile file : files) {
                required.add(file.saveAs);
            }
            // storage.index is read as a properties set; every name with the axe_ prefix joins the
            // keep list.
            for (String name : storage.index.stringPropertyNames()) {
                if (name.startsWith("axe_")) {
                    keep.add(name);
                }
            }
            FileStorage.purgeLibrary(context, required, keep, false);
            EventBus.getDefault().post(new XmdsFullyProvisionedEvent());
        }
        EventBus.getDefault().post(new XmdsReportEvent());
        XmdsClient.sendStatus(context);
    }

    /**
     * Brings one required file into the library. Returns whether it is there afterwards.
     */
    public static boolean fetch(Context context, FileStorage storage, XmdsClient.RequiredFile file, boolean inDownloadWindow) throws Exception {
        // Widget and resource entries end here and never reach the library checks below.
        switch (file.type) {
            case "widget": {
                int widgetId = XmdsClient.parseInt(file.id, 0);
                WidgetData data = FileStorage.widgets.get(widgetId);
                if (data == null) {
                    data = new WidgetData(context, widgetId, file.updateInterval);
                    FileStorage.widgets.put(widgetId, data);
                }
                // Set on an existing entry too, so an interval changed on the CMS takes effect
                // without a new WidgetData.
                data.updateInterval = file.updateInterval;
                if (data.isStale()) {
                    // Data runs on the XmdsReporter executor; the entry counts as complete without
                    // waiting for it.
                    XmdsReporter.submitWidgetData(new WidgetDataTask(context, data));
                }
                file.complete = true;
                return true;
            }
            case "resource":
                // Widget pages are fetched when a layout shows them (GetResourceTask).
                file.complete = true;
                return true;
            default:
                break;
        }
        // With no saveAs given, the file is stored under its id.
        if (Strings.isNullOrEmpty(file.saveAs)) {
            file.saveAs = file.id;
        }
        if (file.type.equals("layout") && !Strings.isNullOrEmpty(file.code)) {
            storage.layoutCodes.put(file.code, XmdsClient.parseInt(file.id, 0));
        }
        // With an empty md5 only isValid decides; with one, the stored hash must match regardless
        // of case, for example "AB12" against "ab12".
        boolean current = storage.isValid(context, file.saveAs)
                && (Strings.isNullOrEmpty(file.md5) || file.md5.equalsIgnoreCase(storage.getHash(file.saveAs)));
        // Checked before the download window, so an application update follows only the upgrade
        // window inside fetchApk.
        if (file.type.equals("apk")) {
            return fetchApk(context, storage, file, current);
        }
        if (!current) {
            if (!inDownloadWindow) {
                Log2.setTag(TAG).debug("fetch: %s waits for the download window", file.saveAs);
                file.complete = false;
                // Returning false here, outside the window, makes collect skip the purge until a
                // later run fetches the file.
                return false;
            }
            Log2.setTag(TAG).debug("fetch: downloading %s (%s bytes)", file.saveAs, file.size);
            XmdsClient.download(context, file);
        }
        file.complete = true;
        return true;
    }

    /**
     * An application update is fetched only inside the upgrade window and only when it is newer
     * than the running version and not the one installed last; then it is handed to InstallService,
     * which records it as the pending upgrade once it passes the checks.
     */
    public static boolean fetchApk(Context context, FileStorage storage, XmdsClient.RequiredFile file, boolean current) throws Exception {
        int versionCode = XmdsClient.parseInt(file.id, 0);
        // Set first, so every return below counts the update as present and never blocks the
        // purge.
        file.complete = true;
        // For example an id of "120" against a running version code of 118 goes on, but only while
        // PlayerSettings reports the upgrade window open.
        if (versionCode <= XmdsClient.getVersionCode(context) || !PlayerSettings.isInUpgradeWindow()) {
            return true;
        }
        String installed = PreferenceManager.getDefaultSharedPreferences(context).getString("installedUpgradeMd5", "");
        // The md5 of the last installed update is compared so the same package is not fetched and
        // offered again.
        if (file.md5.equalsIgnoreCase(installed)) {
            return true;
        }
        if (!current) {
            XmdsClient.download(context, file);
        }
        File apk = FileStorage.getFile(context, file.saveAs);
        // The path, version code and md5 go out on the bus; whoever handles UpdateApkEvent decides
        // what to install.
        EventBus.getDefault().post(new UpdateApkEvent(apk.getAbsolutePath(), versionCode, file.md5));
        return true;
    }

    /** "HH:mm" to "HH:mm"; equal ends mean all day, and the window may span midnight. */
    public static boolean isInWindow(String start, String end) {
        int from = minutes(start);
        int to = minutes(end);
        // Either end failing to parse gives -1, and equal ends, both count as always inside.
        if (from < 0 || to < 0 || from == to) {
            return true;
        }
        LocalDateTime now = new LocalDateTime();
        int current = now.getHourOfDay() * 60 + now.getMinuteOfHour();
        // For "22:00" to "06:00", from is 1320 and to is 360, so the second form applies: 23:30
        // (1410) is inside and 12:00 (720) is not.
        return from < to ? current >= from && current < to : current >= from || current < to;
    }

    /**
     * Turns "7:30" into 450; null, a missing colon or a non-number all land in the catch and give
     * -1.
     */
    public static int minutes(String time) {
        try {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Bus subscriber for the CMS client: reconnects when the CMS address or keys change and
     * fetches the weather when weather criteria become active.
     */
    public static final class Listener {
        public final Context context;

        public Listener(Context context) {
            this.context = context;
        }

        /**
         * Synchronized on the class so two concurrent onCreate calls cannot register two
         * subscribers with the bus.
         */
        public static synchronized void subscribe(Context context) {
            if (listener == null) {
                listener = new Listener(context.getApplicationContext());
                EventBus.getDefault().register(listener);
            }
        }

        /**
         * The onEventAsync name makes EventBus deliver on a background thread, so the preference
         * write and posts stay off the posting thread.
         */
        public void onEventAsync(CmsConnectionChangedEvent event) {
            // The stored cmsVersion is dropped before the reconnect and a new start are requested.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("cmsVersion").apply();
            EventBus.getDefault().post(new XmrReconfigureEvent());
            EventBus.getDefault().post(new XmdsStartEvent());
        }

        public void onEventAsync(WeatherRequest event) {
            try {
                JSONObject weather = new JSONObject(XmdsClient.getWeather(context));
                Iterator<String> keys = weather.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each key of the weather object becomes a criterion with 3600 as its second
                    // argument; keys put before an exception stay in place.
                    CriteriaManager.getInstance().putCriterion(key, 3600, weather.getString(key));
                }
                // Posted once after all keys are stored, so listeners re-read the criteria a
                // single time.
                EventBus.getDefault().post(new CriteriaChangedEvent());
            } catch (Exception e) {
                Log2.setTag(TAG).error("WeatherRequest: e = %s", e.getMessage());
            }
        }
    }
}
