/*
 * Carries out one display-manager job chosen by an integer id: starting location tracking,
 * applying picture and power-timer settings, asking for a schedule reload, shutting down messaging
 * and the embedded web server, clearing the busy flag, or, for any other id, rebuilding the
 * schedule. Each branch reads and writes state on the shared DisplayManager2. Most branches report
 * their results by posting events on the default EventBus rather than returning them. The schedule
 * branch ends by arming a ScheduleChangeReceiver alarm for its next check and posting a
 * ScheduleSettingsEvent. Cases 0 to 2 do nothing unless the manager's running flag is set.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

import de.greenrobot.event.EventBus;
import shell.ShellCommand;
import app.command.ScheduledCommand;
import report.ErrorReport;
import app.webserver.WebServer;
import exceptions.InvalidScheduleException;
import app.device.DeviceUtils;
import app.events.ScheduleOverlaysEvent;
import app.events.CriteriaChangedEvent;
import app.events.ScheduleDataConnectorUpdateEvent;
import app.events.ScheduleDefaultChangeNotifyEvent;
import app.events.LayoutEntry;
import app.events.DeviceConfigChangedEvent;
import app.events.ScheduleChangeNotifyEvent;
import app.events.ScheduleReloadEvent;
import app.events.ScheduleSettingsEvent;

/** Runs one of the display manager's start-up and maintenance tasks, selected by {@code taskId}. */
public final class DisplayTask implements Runnable {
    /**
     * Selects the branch in run(): 0 to 4 pick a fixed job, and every other value, including
     * negatives, falls through to the schedule rebuild.
     */
    public final int taskId;
    /**
     * Shared manager whose fields each branch reads and updates; apart from this reference and the
     * id, the task holds no state of its own.
     */
    public final DisplayManager2 displayManager;

    public DisplayTask(DisplayManager2 displayManager, int taskId) {
        this.taskId = taskId;
        this.displayManager = displayManager;
    }

    @Override
    public final void run() {
        // Each case returns at its end, so exactly one job runs per call.
        switch (this.taskId) {
            case 0:
                DisplayManager2 displayManager = this.displayManager;
                if (displayManager.running) {
                    GeoManager geoManager = displayManager.locationListener;
                    // The static fix flag is cleared before the providers are registered again, so
                    // a fix from an earlier start is not taken as current.
                    GeoManager.hasFix = false;
                    Context context = geoManager.context;
                    // A missing location feature only logs; registration is still attempted below.
                    if (!context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                        Log2.setTag("XFA:GeoManager").info("Location Feature not enabled on this device - we will try but may not succeed.");
                    }
                    geoManager.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                    // On these devices a provider counts as enabled if it merely appears in the
                    // provider list, instead of being checked with isProviderEnabled as on other
                    // devices below.
                    if (DeviceUtils.isTpvDevice()) {
                        geoManager.passiveEnabled = false;
                        geoManager.networkEnabled = false;
                        geoManager.gpsEnabled = false;
                        for (String str : geoManager.locationManager.getAllProviders()) {
                            if (str.equals("passive")) {
                                geoManager.passiveEnabled = true;
                            } else if (str.equals("network")) {
                                geoManager.networkEnabled = true;
                            } else if (str.equals("gps")) {
                                geoManager.gpsEnabled = true;
                            }
                        }
                    } else {
                        geoManager.passiveEnabled = geoManager.locationManager.isProviderEnabled("passive");
                        geoManager.networkEnabled = geoManager.locationManager.isProviderEnabled("network");
                        geoManager.gpsEnabled = geoManager.locationManager.isProviderEnabled("gps");
                    }
                    // The passive provider is registered only when network and GPS are both off
                    // and passive is on. When network or GPS is on, passive is skipped and this
                    // message is logged as well.
                    if (geoManager.networkEnabled || geoManager.gpsEnabled || !geoManager.passiveEnabled) {
                        Log2.setTag("XFA:GeoManager").info("Passive provider not enabled on this device.");
                    } else {
                        try {
                            // Updates are requested at most every 2000 ms and only after a move of
                            // 45 metres. A SecurityException, as when location permission is not
                            // granted, is logged and the other providers are still tried.
                            geoManager.locationManager.requestLocationUpdates("passive", 2000, 45.0f, geoManager);
                        } catch (SecurityException unused) {
                            Log2.setTag("XFA:GeoManager").error("Security exception with passive provider");
                        }
                    }
                    if (geoManager.networkEnabled) {
                        try {
                            geoManager.locationManager.requestLocationUpdates("network", 2000, 45.0f, geoManager);
                        } catch (SecurityException unused2) {
                            Log2.setTag("XFA:GeoManager").error("Security exception with network provider");
                        }
                    } else {
                        Log2.setTag("XFA:GeoManager").info("Network provider not enabled on this device.");
                    }
                    if (geoManager.gpsEnabled) {
                        try {
                            geoManager.locationManager.requestLocationUpdates("gps", 2000, 45.0f, geoManager);
                        } catch (SecurityException unused3) {
                            Log2.setTag("XFA:GeoManager").error("Security exception with gps provider");
                        }
                    } else {
                        Log2.setTag("XFA:GeoManager").info("GPS provider not enabled on this device.");
                    }
                    // The last known location is sent to the CMS straight away, so the server gets
                    // a position before the first update arrives; any failure is only logged.
                    try {
                        geoManager.notifyLocationToCms(geoManager.getLastKnownLocation());
                    } catch (Exception e) {
                        Log2.setTag("XFA:GeoManager").error("start: exception getting initial location. e = %s", e.getMessage());
                    }
                    return;
                }
                return;
            case 1:
                DisplayManager2 displayManager2 = this.displayManager;
                if (displayManager2.running) {
                    // Each picture setting is copied from the PlayerSettings statics into one
                    // event, marked enabled, and applied in a single applyDeviceConfig call.
                    DeviceConfigChangedEvent pictureSettingsEvent = new DeviceConfigChangedEvent();
                    int brightness = PlayerSettings.brightness;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.brightness = brightness;
                    int contrast = PlayerSettings.contrast;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.contrast = contrast;
                    int backlight = PlayerSettings.backlight;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.backlight = backlight;
                    int saturation = PlayerSettings.saturation;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.saturation = saturation;
                    int colourTemperature = PlayerSettings.colourTemperature;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.colourTemperature = colourTemperature;
                    int gammaMode = PlayerSettings.gammaMode;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.gammaMode = gammaMode;
                    int dynamicContrast = PlayerSettings.dynamicContrast;
                    pictureSettingsEvent.enabled = true;
                    pictureSettingsEvent.dynamicContrast = dynamicContrast;
                    displayManager2.applyDeviceConfig(pictureSettingsEvent);
                    // Power timers are pushed to the device control only when timer management is
                    // not disabled; a failure is logged and the task ends either way.
                    if (!PlayerSettings.disableTimerManagement) {
                        try {
                            DeviceUtils.getDeviceControl(displayManager2.player.getApplicationContext()).setPowerTimers(PlayerSettings.powerTimers);
                            return;
                        } catch (Exception e2) {
                            Log2.setTag("XFA:DisplayManager").error("startup setPowerTimers: e = %s", e2.getMessage());
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                DisplayManager2 displayManager3 = this.displayManager;
                if (displayManager3.running) {
                    // Criteria are announced before the reload request, so listeners see the
                    // updated criteria when the schedule is reloaded.
                    EventBus.getDefault().post(new CriteriaChangedEvent());
                    EventBus.getDefault().post(new ScheduleReloadEvent());
                    return;
                }
                return;
            case 3:
                DisplayManager2 displayManager4 = this.displayManager;
                // Messaging is stopped before the web server. This branch does not check the
                // running flag, so it also works while the manager is shutting down.
                displayManager4.stopXmr();
                WebServer webServer = displayManager4.webServer;
                if (webServer != null && webServer.wasStarted()) {
                    WebServer webServer2 = displayManager4.webServer;
                    // The listening socket is closed first, so no new connections arrive while
                    // existing ones are torn down; blocks until the server thread has exited.
                    webServer2.stop();
                    // Clearing the field makes the null check above skip the stop on a repeated
                    // call.
                    displayManager4.webServer = null;
                    return;
                }
                return;
            case 4:
                // Only clears the manager's busy flag, letting the next action start.
                this.displayManager.actionInProgress = false;
                return;
            default:
                // Rebuilds the schedule from a fresh ScheduleManager and compares the result with
                // what the LayoutManager is playing. On any difference it posts a
                // ScheduleChangeNotifyEvent, then runs due commands and arms an alarm for the next
                // rebuild.
                DisplayManager2 displayManager5 = this.displayManager;
                Log2.setTag("XFA:DisplayManager").debug("updateSchedule: updating");
                Context applicationContext = displayManager5.player.getApplicationContext();
                ScheduleManager scheduleManager = new ScheduleManager(applicationContext, displayManager5.adspaceManager,
                        displayManager5.statManager, displayManager5.defaultLayout);
                LayoutManager layoutManager = displayManager5.layoutManager;
                // These are the lists currently in use: the layout schedule, the overlays and,
                // read under the layout manager's lock, the sync schedule. They serve both as the
                // fallback when the stored schedule is invalid and as the baseline for change
                // detection.
                ArrayList rawSchedule = layoutManager.schedule;
                ArrayList scheduledLayouts = displayManager5.scheduledLayouts;
                ArrayList layoutSchedule;
                synchronized (layoutManager.lock) {
                    layoutSchedule = layoutManager.syncSchedules;
                }
                ArrayList layoutActions = displayManager5.layoutActions;
                Layout layout = displayManager5.layoutManager.currentLayout;
                int currentLayoutId = layout == null ? 0 : layout.layoutId;
                // One timestamp is taken here, so every later window check uses the same now. The
                // current layout id, 0 when no layout is shown, is handed to the schedule manager
                // before resolving.
                LocalDateTime now = new LocalDateTime();
                scheduleManager.currentLayoutId = currentLayoutId;
                // changed starts true so the splash path and early failures count as a change;
                // retrySoon asks for a rerun 10 seconds later.
                boolean changed = true;
                boolean dependantsReady = false;
                boolean retrySoon = false;
                LocalDateTime nextRun = null;
                try {
                    ArrayList layoutItems = new ArrayList<>();
                    ArrayList overlayItems = new ArrayList<>();
                    ArrayList syncItems = new ArrayList<>();
                    // Stays set unless a missing global dependant is found
                    dependantsReady = true;
                    // When XmdsClient reports display state 3, no schedule is loaded and only a
                    // splash item is set. changed stays true, and nextRun stays null, so the next
                    // check falls five minutes out.
                    if (XmdsClient.getDisplayState(scheduleManager.context.getApplicationContext()) == 3) {
                        layoutItems.add(ScheduleItem.forSplash());
                    } else {
                        try {
                            // If the stored schedule is invalid, the items currently in use are
                            // copied back so the display keeps its content rather than dropping to
                            // splash.
                            scheduleManager.loadFromFile();
                        } catch (InvalidScheduleException invalid) {
                            scheduleManager.scheduleItems.addAll(rawSchedule);
                            scheduleManager.scheduleItems.addAll(scheduledLayouts);
                            Log2.setTag("XFA:ScheduleManager").info("Reused the existing schedule of %s items after invalid schedule exception",
                                    scheduleManager.scheduleItems.size());
                        }
                        // Overlay actions and data connectors are announced as soon as the
                        // schedule is loaded, before the layout lists are resolved.
                        EventBus.getDefault().post(new ScheduleOverlaysEvent(scheduleManager.actions));
                        EventBus.getDefault().post(new ScheduleDataConnectorUpdateEvent(scheduleManager.dataConnectors));
                        // Expired layout actions are removed in place through the iterator from
                        // the manager's own list, so they are dropped for good; the rest join the
                        // schedule.
                        if (layoutActions.size() > 0) {
                            Iterator entries = layoutActions.iterator();
                            while (entries.hasNext()) {
                                if (((LayoutEntry) entries.next()).isExpired()) {
                                    entries.remove();
                                }
                            }
                            scheduleManager.addLayouts(layoutActions);
                        }
                        // Stops at the first global dependant file that FileStorage reports
                        // unavailable; the result only feeds the dependantsMissing flag of the
                        // final event.
                        for (Object dependant : scheduleManager.globalDependants) {
                            if (!FileStorage.getInstance(scheduleManager.context.getApplicationContext())
                                    .isFileAvailable(scheduleManager.context.getApplicationContext(), (String) dependant)) {
                                dependantsReady = false;
                                break;
                            }
                        }
                        // From here a change is assumed only when the current schedule holds an
                        // item with layout id 0, or when one of the new lists differs from the one
                        // in use.
                        changed = false;
                        for (Object item : rawSchedule) {
                            if (((ScheduleItem) item).layoutId == 0) {
                                changed = true;
                                break;
                            }
                        }
                        // An empty schedule falls back to splash and forces a change; a null
                        // nextRun means the next check comes after five minutes.
                        if (scheduleManager.scheduleItems.size() == 0) {
                            layoutItems.add(ScheduleItem.forSplash());
                            retrySoon = false;
                            changed = true;
                            nextRun = null;
                        } else {
                            ArrayList activeItems = scheduleManager.resolveActiveItems();
                            // Starts as the latest end time among all schedule items; the
                            // 15-minute cap and pending commands may shorten it later.
                            nextRun = ScheduleManager.latestEndTime(scheduleManager.scheduleItems);
                            ScheduleItem defaultItem = null;
                            // The first repeating active item becomes the default; with none, a
                            // splash item is used instead.
                            for (Object candidate : activeItems) {
                                if (((ScheduleItem) candidate).isRepeating) {
                                    defaultItem = (ScheduleItem) candidate;
                                    break;
                                }
                            }
                            if (defaultItem == null) {
                                defaultItem = ScheduleItem.forSplash();
                            }
                            // The default-change event is posted only when the new default
                            // differs, by equals, from the one the schedule manager holds.
                            if (scheduleManager.defaultItem == null || !scheduleManager.defaultItem.equals(defaultItem)) {
                                scheduleManager.defaultItem = defaultItem;
                                ScheduleDefaultChangeNotifyEvent defaultItemChangedEvent = new ScheduleDefaultChangeNotifyEvent();
                                defaultItemChangedEvent.defaultLayout = scheduleManager.defaultItem;
                                EventBus.getDefault().post(defaultItemChangedEvent);
                            }
                            ScheduleItem adspaceItem = null;
                            // The adspace manager is switched on or off to match the setting on
                            // every rebuild; a spot is only resolved while adspace is enabled.
                            if (PlayerSettings.adspaceEnabled && scheduleManager.adspaceManager != null) {
                                scheduleManager.adspaceManager.setActive(true);
                                adspaceItem = scheduleManager.resolveAdspaceSpot();
                            } else if (scheduleManager.adspaceManager != null) {
                                scheduleManager.adspaceManager.setActive(false);
                            }
                            overlayItems = ScheduleManager.filterOverlays(activeItems);
                            retrySoon = false;
                            // Any pending overlay requests a quick retry, so it can be picked up
                            // once ready.
                            for (Object overlay : overlayItems) {
                                if (((ScheduleItem) overlay).isPending) {
                                    retrySoon = true;
                                    break;
                                }
                            }
                            // Pending items without a suffix take over the layout list. When any
                            // exist, normal resolution is skipped and a retry in 10 seconds is
                            // requested.
                            layoutItems = new ArrayList<>();
                            for (Object candidate : activeItems) {
                                ScheduleItem item = (ScheduleItem) candidate;
                                if (item.isPending && !item.hasSuffix) {
                                    layoutItems.add(item);
                                }
                            }
                            // Otherwise the list is built from the active items grouped for cycle
                            // playback, plus the adspace spot, which may be null.
                            if (layoutItems.size() <= 0) {
                                layoutItems = scheduleManager.resolveNormalAndInterrupts(
                                        ScheduleManager.groupCyclePlayback(activeItems), adspaceItem);
                            } else {
                                retrySoon = true;
                            }
                            // Sync items are filtered only on a sync follower; elsewhere the list
                            // stays empty and is compared as empty.
                            if (PlayerSettings.isSyncFollower()) {
                                syncItems = ScheduleManager.filterSyncEvents(activeItems);
                            }
                        }
                        // Each comparison uses list equals, so the same items in a different order
                        // also count as a change.
                        if (!changed && !layoutItems.equals(rawSchedule)) {
                            changed = true;
                        }
                        if (!changed && !overlayItems.equals(scheduledLayouts)) {
                            changed = true;
                        }
                        if (!changed && !syncItems.equals(layoutSchedule)) {
                            changed = true;
                        }
                    }
                    // The event carries all three lists together, so listeners replace layouts,
                    // overlays and sync items at once.
                    if (changed) {
                        Log2.setTag("XFA:ScheduleManager")
                                .debug("assessSchedule: Schedules are different - will post ScheduleChangeNotifyEvent");
                        EventBus eventBus = EventBus.getDefault();
                        ScheduleChangeNotifyEvent scheduleChangedEvent = new ScheduleChangeNotifyEvent();
                        scheduleChangedEvent.schedule = layoutItems;
                        scheduleChangedEvent.scheduledLayouts = overlayItems;
                        scheduleChangedEvent.syncSchedules = syncItems;
                        eventBus.post(scheduleChangedEvent);
                    }
                    // Caps the wait by replacing a null or far-off time. For example, at 14:00 an
                    // end time of 14:40 is after 14:15 and becomes 14:05, while an end time of
                    // 14:10 is kept.
                    if (nextRun == null || nextRun.isAfter(now.plusMinutes(15))) {
                        nextRun = now.plusMinutes(5);
                    }
                    for (Object entry : scheduleManager.commands) {
                        ScheduledCommand scheduledCommand = (ScheduledCommand) entry;
                        // Commands already sent, or due more than a minute ago, are skipped.
                        if (scheduledCommand.isSent() || scheduledCommand.runAt.isBefore(now.minusMinutes(1))) {
                            continue;
                        }
                        // A command due before now plus 10 seconds runs now and is marked sent. At
                        // 14:00:00, one due at 13:59:30 runs, and one due at 13:58:50 was already
                        // skipped above. One due at 14:03 only pulls nextRun forward to 14:03, if
                        // that is sooner.
                        if (scheduledCommand.runAt.isBefore(now.plusSeconds(10))) {
                            try {
                                Context commandContext = scheduleManager.context.getApplicationContext();
                                Command command = PlayerSettings.getCommand(scheduledCommand.commandCode);
                                XmdsReporter.run(new ShellCommand(commandContext, 1, command));
                                scheduledCommand.markSent();
                            } catch (NoSuchElementException missing) {
                                Context commandContext = scheduleManager.context.getApplicationContext();
                                String message = "Unable to run command with code: " + scheduledCommand.commandCode + ". "
                                        + missing.getMessage();
                                XmdsReporter.submit(new ErrorReport(commandContext, 1,
                                        "ScheduleManager - assessSchedule", message), true);
                            }
                        } else if (scheduledCommand.runAt.isBefore(nextRun)) {
                            nextRun = scheduledCommand.runAt;
                        }
                    }
                } catch (Exception e4) {
                    // Any failure in the rebuild leads to another try 10 seconds later, so nextRun
                    // is never null below.
                    Log2.setTag("XFA:ScheduleManager")
                            .info("assessSchedule: unexpected error, will try again, e = %s", e4.getMessage());
                    nextRun = new LocalDateTime().plusSeconds(10);
                }
                // A requested quick retry overrides any other time. A time already in the past,
                // such as an end time of 13:50 at 14:00, is moved to five minutes from now.
                if (retrySoon) {
                    nextRun = new LocalDateTime().plusSeconds(10);
                } else if (nextRun.isBefore(now)) {
                    nextRun = now.plusMinutes(5);
                }
                Log2.setTag("XFA:ScheduleManager")
                        .debug("assessSchedule: next run date is %s", nextRun.toString(scheduleManager.dateFormatter));
                Context alarmContext = scheduleManager.context.getApplicationContext();
                // The same request code and FLAG_UPDATE_CURRENT give a matching PendingIntent each
                // time, so each rebuild replaces the previously armed alarm instead of adding
                // another.
                PendingIntent broadcast = PendingIntent.getBroadcast(alarmContext, ScheduleChangeReceiver.REQUEST_CODE,
                        new Intent(alarmContext, ScheduleChangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) alarmContext.getSystemService(Context.ALARM_SERVICE);
                // From Android 12 exact alarms need permission; without it an inexact alarm is
                // set, which may fire later than nextRun. Both forms can fire while the device is
                // idle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), broadcast);
                } else {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun.toDateTime().getMillis(), broadcast);
                }
                // Posted on every path, including after a failure, with the full schedule, the
                // dependant status and the next check time.
                EventBus eventBus = EventBus.getDefault();
                ScheduleSettingsEvent scheduleUpdateEvent = new ScheduleSettingsEvent();
                scheduleUpdateEvent.actions = scheduleManager.scheduleItems;
                scheduleUpdateEvent.dependantsMissing = !dependantsReady;
                scheduleUpdateEvent.nextCheck = nextRun;
                eventBus.post(scheduleUpdateEvent);
                // Cleared last, marking the rebuild as finished so another can be started.
                displayManager5.scheduleUpdating = false;
                return;
        }
    }
}
