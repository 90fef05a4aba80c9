/*
 * Holds the player's whole configuration as static volatile fields that load() fills from
 * SharedPreferences, reading each key through getInt, getString or a guarded getBoolean so that a
 * missing, empty, wrongly typed or unparseable value falls back to a default. While loading,
 * load() compares each watched value with the one it replaces and posts EventBus events, so that
 * other components react only to what changed: CMS connection, XMR, collect interval, orientation,
 * screenshots, sync group, display hardware and power timers. The remaining methods derive values
 * from whatever load() last stored, such as the decoder budget, engine type, config hash, upgrade
 * window, action bar intent and tag JSON, or look up commands and tags. Until load() has run, most
 * of these return the field defaults.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.command.Command;

import app.events.XmrReconfigureEvent;
import app.events.ScreenShotRequestEvent;
import app.events.ScreenShotScheduleEvent;
import app.events.InfoScreenScrapeEvent;
import app.events.LibraryPathChangedEvent;
import app.events.SyncGroupChangedEvent;
import app.events.PowerTimersChangedEvent;
import app.events.RequestedOrientationChangedEvent;
import app.events.CmsConnectionChangedEvent;
import app.events.XmdsServiceEvent;
import app.events.DeviceConfigChangedEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import app.quavalor.Utils;
import app.device.DeviceUtils;
import app.device.GenericDevice;
import app.codec.DecoderInfo;
import media.CodecReports;
import app.tpv.TpvDeviceControl;
import uk.org.galrivio.log.Log2;
import de.greenrobot.event.EventBus;

/**
 * Abstract and made only of static members, so it acts as one process-wide settings holder rather
 * than a type to instantiate.
 */
public abstract class PlayerSettings
{
    public static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Set by the first load(); while it is true, a later load() without force returns at once.
     */
    public static volatile boolean settingsLoaded = false;
    public static volatile boolean autoRestart = true;
    /**
     * Raised by load() when the XMDS URL, server key or hardware key differs from the previous
     * load; nothing in this class clears it.
     */
    public static volatile boolean addressChanged = false;
    public static volatile boolean startOnBoot = true;
    public static volatile boolean blacklistVideo = true;
    public static volatile boolean sendCurrentLayoutAsStatus = false;
    /**
     * Mirrors the stored flag on each load; while it stays true, every load posts the screenshot
     * and info-scrape events again.
     */
    public static volatile boolean screenShotRequested = false;
    public static volatile boolean expireModifiedLayouts = false;
    public static volatile boolean licenceProvidedByCms = false;
    public static volatile boolean installWithAdb = false;
    public static volatile boolean timeSyncFromCms = false;
    public static volatile boolean statsEnabled = true;
    public static volatile boolean useSurfaceVideoView = true;
    public static volatile boolean webCacheEnabled = false;
    public static volatile boolean restartWifiOnConnectionFailure = false;
    public static volatile boolean customFileLocation = false;
    public static volatile boolean installWithLoadedLinkLibraries = true;
    public static volatile boolean forceHttps = false;
    public static volatile boolean checkDateTimeOnStart = false;
    public static volatile boolean recordGeoLocationOnProofOfPlay = true;
    public static volatile boolean embeddedServerAllowWan = false;
    public static volatile boolean isTouchEnabled = false;
    public static volatile boolean isAdspaceEnabled = false;
    public static volatile boolean preventDisableAdb = false;
    public static volatile String serverAddress = "";
    /**
     * Always serverAddress followed by "/xmds.php", so an empty server address gives just
     * "/xmds.php".
     */
    public static volatile String xmdsUrl = "";
    public static volatile String serverKey = "";
    public static volatile String hardwareKey = "";
    /**
     * Never left empty by load(): an empty stored name is replaced by getDefaultDisplayName().
     */
    public static volatile String displayName = null;
    public static volatile String emailAddress = null;
    public static volatile String libraryPath = null;
    public static volatile String settingsPassword = "";
    public static volatile String splashScreenReplacement = "";
    public static volatile String screenDimensions = "";
    public static volatile String customField = "";
    /**
     * Written by isInUpgradeWindow() with either the inside message or the current time and window
     * bounds.
     */
    public static volatile String upgradeWindowStatus = "";
    public static volatile String downloadKey = "";
    public static volatile String registrationKey = "";
    public static volatile String screenShotIntent = null;
    public static volatile String webViewPluginState = "";
    /**
     * Cached MD5 from getConfigHash(); load() sets it to null when the connection details change,
     * so the next call recomputes it.
     */
    public static volatile String configHash = null;
    /**
     * Null until the first load, then either a WebSocket or ZMQ address, or "DISABLED" while
     * xmrNetworkPort is -1.
     */
    public static volatile String xmrAddress = null;
    public static volatile String xmrCmsKey = "";
    /**
     * Parsed as "HH:mm" by getUpdateStartTime/getUpdateEndTime; equal start and end, as in these
     * defaults, means the upgrade window is always open.
     */
    public static volatile String updateStartWindow = "00:00";
    public static volatile String updateEndWindow = "00:00";
    public static volatile String downloadStartWindow = "00:00";
    public static volatile String downloadEndWindow = "00:00";
    public static volatile String logLevel = "";
    public static volatile String displayTimeZone = null;
    public static volatile String actionBarIntent = "";
    public static volatile String aggregationLevel = "Individual";
    public static volatile String newCmsAddress = null;
    public static volatile String newCmsKey = null;

    // Names other classes read the same settings under; load() keeps them equal.
    public static volatile boolean adspaceEnabled = false;
    /**
     * Copied from syncSwitchDelay on each load, so the two always hold the same value after
     * load().
     */
    public static volatile int syncStartDelay = 750;
    /** The licence code, stored under the "emailAddress" preference. */
    public static volatile String licenceCode = null;
    /** Milliseconds between licence checks ("licenceCheckInterval" is stored in seconds). */
    public static volatile int licenceCheckInterval = 86400000;

    /** Video engine: "videoview", "exoplayer" or "default" */
    public static volatile String videoEngine = "default";

    /**
     * Sync group: "lead" when this player leads the group, any other value when it follows,
     * null or empty when it is not synchronised.
     */
    public static volatile String syncGroup = null;

    /** Enable multiple simultaneous video decoders ("off", "on" or "default") */
    public static volatile String videoDecoderMode = "default";

    /** Effective video decoder budget, detected once via {@link #getVideoDecoderBudget}. */
    public static volatile int decoderBudget = -1;

    /**
     * Read from the stored settings; -1 makes load() set xmrAddress to "DISABLED".
     */
    public static volatile int xmrNetworkPort = -1;
    /**
     * Stored in seconds and multiplied by 1000 in load(), then raised to at least
     * minCollectIntervalMs: a stored "10" gives 10000, which becomes 30000.
     */
    public static volatile int collectIntervalMs = 60000;
    public static volatile int minCollectIntervalMs = 30000;
    /**
     * Raw stored orientation, -1 when unset; orientationToDegrees() turns it into a rotation
     * angle.
     */
    public static volatile int orientation = -1;
    public static volatile int startOnBootDelay = 60;
    public static volatile int actionBarMode = 1;
    public static volatile int actionBarDisplayDuration = 30;
    public static volatile int maxLogAge = 10;
    public static volatile int screenShotRequestInterval = 0;
    public static volatile int hardwareAccelerateWebViewMode = 2;
    /**
     * The field starts at 0, but load() uses 640 when the key is missing or invalid.
     */
    public static volatile int screenShotSize = 0;
    /**
     * Port of the embedded local server that getLocalServerAddress() builds its URL from.
     */
    public static volatile int serverPort = 9696;
    public static volatile int syncPublisherPort = 9590;
    public static volatile int maxRegionCount = 0;
    public static volatile int syncSwitchDelay = 750;
    public static volatile int syncVideoPauseDelay = 100;

    // Display hardware settings
    public static volatile int brightness = -1;          // -1 for unset
    public static volatile int contrast = -1;            // -1 for unset
    public static volatile int backlight = -1;           // -1 for unset
    public static volatile int saturation = -1;          // -1 for unset
    public static volatile int colourTemperature = -1;  // -1 for unset
    public static volatile int gammaMode = -1;           // -1 for unset
    public static volatile int dynamicContrast = -1;     // -1 for unset

    // Power timer settings
    public static volatile boolean disableTimerManagement = true;
    /**
     * Kept between loads so load() can tell whether the timer JSON changed.
     */
    public static volatile String timersJson = "";          // raw timers JSON
    /**
     * Rebuilt on every load and never null afterwards, because deserialisePowerTimers returns an
     * empty list on empty or bad input.
     */
    public static volatile List powerTimers = new ArrayList<>(); // parsed timer list
    /**
     * Null until the first load; after that, deserialiseCommands always gives a list, possibly
     * empty.
     */
    public static volatile ArrayList commands = null;
    /**
     * Null until the first load; getTagsJson() returns "{}" while it is null.
     */
    public static volatile ArrayList tags = null;

    /**
     * True only when at least two decoders can run at once. For pooled detection this needs a
     * lowest advertised limit of exactly 4 (4/2 = 2) or of at least 7 (7 - 5 = 2); limits of 5 and
     * 6 give 0 and 1 and are clamped to 1.
     */
    public static boolean hasDecoderBudget(Context ctx) {
        return getVideoDecoderBudget(ctx) >= 2;
    }

    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }

    /**
     * The "DISABLED" marker set by load() is matched case-insensitively, as are any other casings
     * of it.
     */
    public static boolean isXmrEnabled() {
        return !Strings.isNullOrEmpty(xmrAddress) && !xmrAddress.equalsIgnoreCase("DISABLED");
    }

    /**
     * Maps the stored codes 1, 8 and 9 to 90, 180 and 270 degrees and passes 90, 180 and 270
     * through unchanged; anything else, including the unset value -1, gives 0.
     */
    public static int orientationToDegrees(int orientation) {
        switch (orientation) {
            case 1: return 90;
            case 90:
            case 180:
            case 270: return orientation;
            case 8: return 180;
            case 9: return 270;
            default: return 0;
        }
    }

    /**
     * Synchronized so that two loads cannot interleave their compare-then-post steps. With force
     * false, only the first call does any work; with force true, every field is re-read and events
     * are posted for the values that changed since the previous load.
     */
    public static synchronized void load(SharedPreferences settings, Context ctx, boolean force) {
        if (settingsLoaded && !force) {
            return;
        }
        settingsLoaded = true;
        // Previous connection values are captured before any key is read, because the change
        // checks further down compare against them.
        String oldUrl = xmdsUrl;
        String prevServerKey = serverKey;
        String prevHardwareKey = hardwareKey;
        String prevXmrAddress = xmrAddress;
        serverAddress = getString(settings, "serverAddress", "");
        xmdsUrl = serverAddress + "/xmds.php";
        serverKey = getString(settings, "serverKey", "");
        hardwareKey = getString(settings, "hardwareKey", "");
        newCmsAddress = getString(settings, "newCmsAddress", "");
        newCmsKey = getString(settings, "newCmsKey", "");
        try {
            // getBoolean throws ClassCastException when the key holds another type; each boolean
            // read is guarded like this and falls back to its default.
            forceHttps = settings.getBoolean("forceHttps", false);
        } catch (ClassCastException e) {
            forceHttps = false;
        }
        displayName = getString(settings, "displayName", "");
        if (Strings.isNullOrEmpty(displayName)) {
            displayName = getDefaultDisplayName();
        }
        // The CMS settings store xmrNetworkPort. While it is -1 the address becomes "DISABLED",
        // which isXmrEnabled treats as off.
        xmrNetworkPort = getInt(settings, "xmrNetworkPort", xmrNetworkPort);
        if (xmrNetworkPort > -1) {
            String type = getString(settings, "xmrType", "zmq");
            if (type.equalsIgnoreCase("ws")) {
                String wsAddress = getString(settings, "xmrWebSocketAddress", "");
                if (Strings.isNullOrEmpty(wsAddress)) {
                    xmrAddress = serverAddress.replace("https://", "wss://").replace("http://", "ws://") + "/xmr";
                } else {
                    xmrAddress = wsAddress;
                }
                // Only the WebSocket branch refreshes xmrCmsKey; under the other types it keeps
                // whatever value it had before.
                xmrCmsKey = getString(settings, "xmrCmsKey", "");
            } else {
                xmrAddress = getString(settings, "xmrNetworkAddress", "");
            }
        } else {
            xmrAddress = "DISABLED";
        }
        // All three previous values start as "" and getString returns "" for these keys, so
        // equals() is never called on null here.
        if (!oldUrl.equals(xmdsUrl) || !prevServerKey.equals(serverKey) || !prevHardwareKey.equals(hardwareKey)) {
            addressChanged = true;
            configHash = null;
            // At once, not on the bus: a late delivery would undo a register under the new details.
            XmdsClient.registered = false;
            EventBus.getDefault().post(new CmsConnectionChangedEvent());
        }
        // A null or empty previous address, as on the first load, never posts a reconfigure event.
        if (!Strings.isNullOrEmpty(prevXmrAddress) && !prevXmrAddress.equals(xmrAddress)) {
            EventBus.getDefault().post(new XmrReconfigureEvent());
        }
        int previous = collectIntervalMs;
        // The first load compares the field default 60000 with 300 × 1000 = 300000 when the key is
        // missing, so it posts the service event. A stored value above 2147483 seconds overflows
        // int, and the Math.max floor then applies to the result.
        collectIntervalMs = getInt(settings, "collectInterval", 300) * 1000;
        collectIntervalMs = Math.max(collectIntervalMs, minCollectIntervalMs);
        if (previous != collectIntervalMs) {
            EventBus.getDefault().post(new XmdsServiceEvent());
        }
        // Resolves the library path on every load and may post LibraryPathChangedEvent; see
        // setExternalStorageLocation.
        setExternalStorageLocation(ctx, getString(settings, "externalStorageLocation", ""));
        try {
            autoRestart = settings.getBoolean("autoRestart", true);
        } catch (ClassCastException e) {
            autoRestart = true;
        }
        try {
            startOnBoot = settings.getBoolean("startOnBoot", true);
        } catch (ClassCastException e) {
            startOnBoot = true;
        }
        startOnBootDelay = getInt(settings, "startOnBootDelay", 60);
        actionBarMode = getInt(settings, "actionBarMode", 1);
        actionBarDisplayDuration = getInt(settings, "actionBarDisplayDuration", 30);
        actionBarIntent = getString(settings, "actionBarIntent", "");
        maxLogAge = getInt(settings, "maxLogAge", 10);
        webViewPluginState = getString(settings, "webViewPluginState", "DEMAND");
        hardwareAccelerateWebViewMode = getInt(settings, "hardwareAccelerateWebViewMode", 2);
        try {
            timeSyncFromCms = settings.getBoolean("timeSyncFromCms", false);
        } catch (ClassCastException e) {
            timeSyncFromCms = false;
        }
        try {
            statsEnabled = settings.getBoolean("statsEnabled", true);
        } catch (ClassCastException e) {
            statsEnabled = true;
        }
        try {
            // The stored key carries an "is" prefix that the field name lacks.
            recordGeoLocationOnProofOfPlay = settings.getBoolean("isRecordGeoLocationOnProofOfPlay", true);
        } catch (ClassCastException e) {
            recordGeoLocationOnProofOfPlay = true;
        }
        aggregationLevel = getString(settings, "aggregationLevel", "Individual");
        logLevel = getString(settings, "logLevel", "error");
        displayTimeZone = getString(settings, "displayTimeZone", "");
        try {
            isTouchEnabled = settings.getBoolean("isTouchEnabled", false);
        } catch (ClassCastException e) {
            isTouchEnabled = false;
        }
        try {
            blacklistVideo = settings.getBoolean("blacklistVideo", true);
        } catch (ClassCastException e) {
            blacklistVideo = true;
        }
        emailAddress = getString(settings, "emailAddress", "");
        // The licence code shares the "emailAddress" key, so the two fields always hold the same
        // value after load().
        licenceCode = emailAddress;
        // Seconds to milliseconds: the default 86400 becomes 86400000, and stored values above
        // 2147483 overflow int.
        licenceCheckInterval = getInt(settings, "licenceCheckInterval", 86400) * 1000;
        settingsPassword = getString(settings, "settingsPassword", "");
        splashScreenReplacement = getString(settings, "splashScreenReplacement", "");
        previous = orientation;
        orientation = getInt(settings, "orientation", -1);
        // A first load with no stored orientation keeps -1 and posts nothing.
        if (previous != orientation) {
            EventBus.getDefault().post(new RequestedOrientationChangedEvent());
        }
        screenDimensions = getString(settings, "screenDimensions", "");
        try {
            sendCurrentLayoutAsStatus = settings.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        } catch (ClassCastException e) {
            sendCurrentLayoutAsStatus = false;
        }
        previous = screenShotRequestInterval;
        screenShotRequestInterval = getInt(settings, "screenShotRequestInterval", 0);
        try {
            screenShotRequested = settings.getBoolean("screenShotRequested", false);
        } catch (ClassCastException e) {
            screenShotRequested = false;
        }
        // Unlike most strings here, the fallback is null, so an empty or missing key leaves
        // screenShotIntent null.
        screenShotIntent = getString(settings, "screenShotIntent", null);
        screenShotSize = getInt(settings, "screenShotSize", 640);
        // Only a change in the interval reschedules screenshots; the size and intent are picked up
        // without an event.
        if (previous != screenShotRequestInterval) {
            EventBus.getDefault().post(new ScreenShotScheduleEvent());
        }
        // The screenshot handler (DisplayManager2) clears the stored flag, so a request is raised
        // on the loads until it is taken.
        if (screenShotRequested) {
            EventBus.getDefault().post(new ScreenShotRequestEvent());
            EventBus.getDefault().post(new InfoScreenScrapeEvent());
        }
        try {
            expireModifiedLayouts = settings.getBoolean("expireModifiedLayouts", false);
        } catch (ClassCastException e) {
            expireModifiedLayouts = false;
        }
        try {
            licenceProvidedByCms = settings.getBoolean("licenceProvidedByCms", false);
        } catch (ClassCastException e) {
            licenceProvidedByCms = false;
        }
        try {
            installWithAdb = settings.getBoolean("installWithAdb", false);
        } catch (ClassCastException e) {
            installWithAdb = false;
        }
        try {
            installWithLoadedLinkLibraries = settings.getBoolean("installWithLoadedLinkLibraries", true);
        } catch (ClassCastException e) {
            installWithLoadedLinkLibraries = true;
        }
        updateStartWindow = getString(settings, "updateStartWindow", "00:00");
        updateEndWindow = getString(settings, "updateEndWindow", "00:00");
        downloadStartWindow = getString(settings, "downloadStartWindow", "00:00");
        downloadEndWindow = getString(settings, "downloadEndWindow", "00:00");
        videoEngine = getString(settings, "videoEngine", "default");
        try {
            useSurfaceVideoView = settings.getBoolean("useSurfaceVideoView", true);
        } catch (ClassCastException e) {
            useSurfaceVideoView = true;
        }
        // The key name differs from the field. getVideoDecoderBudget checks this mode before its
        // cached budget, so switching to "off" takes effect even after a budget was cached.
        videoDecoderMode = getString(settings, "isUseMultipleVideoDecoders", "default");
        try {
            webCacheEnabled = settings.getBoolean("webCacheEnabled", false);
        } catch (ClassCastException e) {
            webCacheEnabled = false;
        }
        try {
            restartWifiOnConnectionFailure = settings.getBoolean("restartWifiOnConnectionFailure", false);
        } catch (ClassCastException e) {
            restartWifiOnConnectionFailure = false;
        }
        // An empty stored value parses to null and becomes an empty list; corrupt JSON is logged
        // and also gives an empty list.
        commands = deserialiseCommands(getString(settings, "commands", ""));
        tags = deserialiseTags(getString(settings, "tags", ""));
        serverPort = getInt(settings, "serverPort", 9696);
        try {
            embeddedServerAllowWan = settings.getBoolean("embeddedServerAllowWan", false);
        } catch (ClassCastException e) {
            embeddedServerAllowWan = false;
        }
        String previousGroup = syncGroup;
        previous = syncPublisherPort;
        // Read with a null fallback, so an empty key means the player is not synchronised.
        PlayerSettings.syncGroup = getString(settings, "syncGroup", null);
        PlayerSettings.syncPublisherPort = getInt(settings, "syncPublisherPort", 9590);
        syncSwitchDelay = getInt(settings, "syncSwitchDelay", 750);
        syncStartDelay = syncSwitchDelay;
        syncVideoPauseDelay = getInt(settings, "syncVideoPauseDelay", 100);
        // The change check only runs from an existing group: going from null to a group posts
        // nothing unless the port also changed, while clearing a group gives
        // equalsIgnoreCase(null) = false and so posts the event.
        if ((previousGroup != null && !previousGroup.equalsIgnoreCase(PlayerSettings.syncGroup)) || previous != PlayerSettings.syncPublisherPort) {
            SyncGroupChangedEvent event = new SyncGroupChangedEvent(0);
            event.changed = true;
            EventBus.getDefault().post(event);
        }
        maxRegionCount = getInt(settings, "maxRegionCount", 0);
        try {
            checkDateTimeOnStart = settings.getBoolean("checkDateTimeOnStart", false);
        } catch (ClassCastException e) {
            checkDateTimeOnStart = false;
        }
        try {
            isAdspaceEnabled = settings.getBoolean("isAdspaceEnabled", false);
        } catch (ClassCastException e) {
            isAdspaceEnabled = false;
        }
        // Kept equal to isAdspaceEnabled for readers of the other name.
        adspaceEnabled = isAdspaceEnabled;
        try {
            preventDisableAdb = settings.getBoolean("preventDisableAdb", false);
        } catch (ClassCastException e) {
            preventDisableAdb = false;
        }

        // Display hardware settings — bundle all changes into a single event
        DeviceConfigChangedEvent displayEvent = new DeviceConfigChangedEvent();

        // On a first load with nothing stored, every display value stays -1, so no event is
        // posted.
        previous = brightness;
        brightness = getInt(settings, "brightness", -1);
        if (previous != brightness) {
            displayEvent.changed = true;
            displayEvent.brightness = brightness;
        }
        previous = contrast;
        contrast = getInt(settings, "contrast", -1);
        if (previous != contrast) {
            displayEvent.changed = true;
            displayEvent.contrast = contrast;
        }
        previous = backlight;
        backlight = getInt(settings, "backlight", -1);
        if (previous != backlight) {
            displayEvent.changed = true;
            displayEvent.backlight = backlight;
        }
        previous = saturation;
        saturation = getInt(settings, "saturation", -1);
        if (previous != saturation) {
            displayEvent.changed = true;
            displayEvent.saturation = saturation;
        }
        previous = colourTemperature;
        colourTemperature = getInt(settings, "colourTemperature", -1);
        if (previous != colourTemperature) {
            displayEvent.changed = true;
            displayEvent.colourTemperature = colourTemperature;
        }
        previous = gammaMode;
        gammaMode = getInt(settings, "gammaMode", -1);
        if (previous != gammaMode) {
            displayEvent.changed = true;
            displayEvent.gammaMode = gammaMode;
        }
        previous = dynamicContrast;
        dynamicContrast = getInt(settings, "dynamicContrast", -1);
        if (previous != dynamicContrast) {
            displayEvent.changed = true;
            displayEvent.dynamicContrast = dynamicContrast;
        }

        if (displayEvent.changed) {
            EventBus.getDefault().post(displayEvent);
        }

        // Power timer settings
        // Remember the previous values to detect changes
        boolean prevDisableTimer = disableTimerManagement;
        String prevTimers = timersJson;
        try {
            disableTimerManagement = settings.getBoolean("disableTimerManagement", true);
        } catch (ClassCastException e) {
            disableTimerManagement = true;
        }
        timersJson = getString(settings, "timers", "");

        // Timers are parsed on every settings load
        powerTimers = deserialisePowerTimers(timersJson);

        // Only assert timers when something changed, or once per day
        if (!disableTimerManagement) {
            // Nulls are folded to "" so that a change from null to empty does not count.
            boolean changed = prevDisableTimer != disableTimerManagement
                || !Strings.nullToEmpty(prevTimers).equals(Strings.nullToEmpty(timersJson));
            LocalDate nowDate = new LocalDate();
            // Today's date as an ISO date string (year-month-day), compared with the date stored
            // at the last assertion.
            String todayStr = ISODateTimeFormat.date().print(nowDate);
            String lastAssert = settings.getString("lastTimerAssertDate", "");
            boolean assertedToday = todayStr.equals(lastAssert);

            // Timers are asserted when they changed or on the first load of a new day, so repeated
            // loads on the same day with unchanged timers post nothing.
            if (changed || !assertedToday) {
                if (!assertedToday) {
                    // The date is stored with apply(), which writes asynchronously; it is only
                    // rewritten when today has not been recorded yet.
                    settings.edit().putString("lastTimerAssertDate", todayStr).apply();
                }
                EventBus.getDefault().post(new PowerTimersChangedEvent(powerTimers));
            }
        }

    }

    /**
     * Updates the field as well as the stored value, so a later load() finds the same hardware key
     * and does not treat it as a connection change. commit() writes synchronously, unlike the
     * apply() used elsewhere.
     */
    public static void setHardwareKey(Context ctx, String newKey) {
        hardwareKey = newKey;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("hardwareKey", newKey);
        editor.commit();
    }

    /**
     * apply() returns before the value reaches disk.
     */
    public static void setPendingUpgradeMd5(Context ctx, String md5) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pendingUpgradeMd5", md5).apply();
    }

    /**
     * Three cases: an empty location uses the app's internal files directory; a location that
     * already contains the package name is used as is; otherwise the app's external data path
     * under that location is built and created. The event is posted only when a previous non-empty
     * path differs, so the first call from null posts nothing.
     */
    public static void setExternalStorageLocation(Context context, String location) {
        String oldPath = libraryPath;
        String pkg = XmdsClient.getPackageName(context);

        if (Strings.isNullOrEmpty(location)) {
            libraryPath = context.getFilesDir().getAbsolutePath();
        } else if (location.contains(pkg)) {
            libraryPath = location;
        } else {
            // Example: location "/storage/sd" with package p gives
            // "/storage/sd/Android/data/p/files/".
            libraryPath = location + "/Android/data/" + pkg + "/files/";
            File subDir = new File(libraryPath);

            // Migration: if we're now a different package migrate the storage location
            // of an existing install from the old package path
            if (!pkg.equals("uk.org.galrivio.client")) {
                String oldMigratePath = location.concat("/Android/data/uk.org.galrivio.client/files/");
                File dir = new File(oldMigratePath);

                if (dir.exists() && !subDir.exists()) {
                    dir.renameTo(subDir);
                }
            }
            // Called after the rename attempt so that a migrated directory is reused and is
            // otherwise created empty.
            subDir.mkdirs();
        }

        // Check if the path has changed
        if (!Strings.isNullOrEmpty(oldPath) && !oldPath.equals(libraryPath)) {
            String newPath = libraryPath;
            LibraryPathChangedEvent pathEvent = new LibraryPathChangedEvent();
            pathEvent.oldPath = oldPath;
            pathEvent.newPath = newPath;
            EventBus.getDefault().post(pathEvent);
        }
        // True for any library path other than the internal files directory, including the case
        // where the location already contained the package name.
        PlayerSettings.customFileLocation = !(context.getFilesDir().getAbsolutePath().equals(libraryPath));
    }

    /**
     * Integers are stored as strings, so the fallback is turned into a string for the read and
     * then parsed. A value stored as a real int throws ClassCastException, and text such as "abc"
     * throws NumberFormatException; both return the fallback.
     */
    public static int getInt(SharedPreferences prefs, String key, int fallback) {
        try {
            return Integer.parseInt(prefs.getString(key, "" + fallback));
        } catch (ClassCastException | NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the stored string only when it is non-empty, so an empty stored value gives the
     * fallback, which may itself be null. A non-string value stored under the key also gives the
     * fallback.
     */
    public static String getString(SharedPreferences prefs, String key, String fallback) {
        try {
            if (!Strings.isNullOrEmpty(prefs.getString(key, fallback))) {
                return prefs.getString(key, fallback);
            }
        } catch (ClassCastException ignored) {
            // Suppress
        }
        return fallback;
    }

    /**
     * Effective maximum simultaneous video decoder instances for the current device.
     *
     * <ul>
     *   <li>Returns 1 when multiple decoders are switched off, or when they are left at the
     *       default and the device is a {@link TpvDeviceControl}.</li>
     *   <li>Returns 2 when the video engine type is not 3.</li>
     *   <li>Otherwise the pooled budget is derived from the lowest instance limit advertised
     *       across the known decoders: half of it when it is 4 or less, else 5 fewer, clamped
     *       to a range of 1–4. Once detected it is cached.</li>
     * </ul>
     */
    public static int getVideoDecoderBudget(Context context) {
        boolean forcedOff = videoDecoderMode.equalsIgnoreCase("off");
        boolean forcedOn = videoDecoderMode.equalsIgnoreCase("on");
        boolean enabledByDefault = false;
        // If the device lookup or cast fails, enabledByDefault stays false, so mode "default" then
        // gives 1 and only "on" continues.
        try {
            GenericDevice device = (GenericDevice) DeviceUtils.getDeviceControl(context);
            enabledByDefault = !(device instanceof TpvDeviceControl);
        } catch (Exception e) {
            Log2.setTag("Configuration").error("videoDecoderBudget: %s", e.getMessage());
        }

        if (forcedOff || (!forcedOn && !enabledByDefault)) {
            return 1;
        }

        // Pooled detection only applies to engine type 3
        if (getVideoEngineType(context) != 3) return 2;

        // The cache is consulted only after the mode and engine checks, so those always take
        // priority over a cached budget.
        if (decoderBudget > 0) return decoderBudget;

        try {
            List<DecoderInfo> decoders = CodecReports.get(context).decoders;
            // MAX_VALUE marks that no decoder reported a positive limit; limits of 0 or less are
            // skipped.
            int instances = Integer.MAX_VALUE;
            for (DecoderInfo decoder : decoders) {
                int max = decoder.maxInstances;
                if (max > 0) {
                    instances = Math.min(instances, max);
                }
            }

            if (instances != Integer.MAX_VALUE) {
                // Worked values: a lowest limit of 4 gives 2, 3 gives 1, 1 gives 0 clamped to 1, 8
                // gives 3, and 16 gives 11 clamped to 4.
                int budget = (instances <= 4) ? instances / 2 : instances - 5;
                budget = Math.max(1, Math.min(4, budget));
                decoderBudget = budget;
                Log2.setTag("Configuration").info("pooledBudget: lowest advertised=%d, using %d", instances, budget);
                return budget;
            }
        } catch (Exception e) {
            Log2.setTag("Configuration").error("pooledBudget: %s", e.getMessage());
        }
        // Reached when no decoder advertised a limit or detection failed; nothing is cached then,
        // so the next call tries detection again.
        return 1;
    }

    /** 1 = videoview, 2 = exoplayer, otherwise the device's own engine type (3 when it cannot be read) */
    public static int getVideoEngineType(Context context) {
        if (videoEngine.equalsIgnoreCase("exoplayer")) return 2;
        if (videoEngine.equalsIgnoreCase("videoview")) return 1;
        try {
            // Any device class other than the two named engines is returned unchanged, and the
            // decoder budget treats only 3 as pooled.
            return DeviceUtils.getDeviceControl(context).getDeviceClass();
        } catch (Exception e) {
            Log2.setTag("Configuration").error("getVideoEngine: %s", e.getMessage());
            return 3;
        }
    }

    /**
     * A parse failure is logged and turned into an empty list, so a bad stored value cannot stop
     * load(); an empty input, which parses to null, also gives an empty list.
     */
    public static ArrayList deserialiseCommands(String json) {
        try {
            ArrayList result = (ArrayList) new Gson().fromJson(json, new CommandListType().getType());
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            Log2.setTag("Configuration").error("deserialiseCommands: unable to deserialize commands, e = %s", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Empty input is caught before Gson, unlike the command and tag parsers, which rely on Gson
     * returning null for it.
     */
    public static List deserialisePowerTimers(String json) {
        if (Strings.isNullOrEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List result = (List) new Gson().fromJson(json, new PowerTimerListType().getType());
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            Log2.setTag("Configuration").error("deserialisePowerTimers: unable to deserialize timers, e = %s", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Same handling as deserialiseCommands: empty input and parse failures both give an empty
     * list, never null.
     */
    public static ArrayList deserialiseTags(String json) {
        try {
            ArrayList result = (ArrayList) new Gson().fromJson(json, new TagListType().getType());
            return result != null ? result : new ArrayList<>();
        } catch (Exception e) {
            Log2.setTag("Configuration").error("deserialiseTags: unable to deserialize tags, e = %s", e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * With a non-empty serial the name is the model, a hyphen and the serial; otherwise
     * Utils.appendTwoStrings builds it from the model and " Android Player".
     */
    public static String getDefaultDisplayName() {
        String serial = android.os.Build.SERIAL;
        if (Strings.isNullOrEmpty(serial)) {
            return Utils.appendTwoStrings(new StringBuilder(), android.os.Build.MODEL, " Android Player");
        }
        return android.os.Build.MODEL + "-" + serial;
    }

    /**
     * The stored format is "action|key,value": "A|k,v" gives action A with extra k = v. An extra
     * without a comma is ignored, and only the first two comma parts are used, so "k,v,w" stores
     * v. An empty setting gives an empty action.
     */
    public static Intent getActionBarIntent() {
        Intent intent = new Intent();
        String[] splitIntent = actionBarIntent.split("\\|");
        intent.setAction(splitIntent[0]);
        if (splitIntent.length > 1) {
            String[] extra = splitIntent[1].split(",");
            if (extra.length > 1) {
                intent.putExtra(extra[0], extra[1]);
            }
        }
        return intent;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    /**
     * MD5 of the URL, server key and hardware key joined without separators, encoded with the
     * platform default charset and returned as hex. It is cached until load() resets it after a
     * connection change.
     */
    public static String getConfigHash() {
        if (Strings.isNullOrEmpty(configHash)) {
            configHash = Hashing.md5().hashString(xmdsUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();
        }
        return configHash;
    }

    /**
     * Linear search that returns the first command with an exactly matching code. It reads the
     * list that load() filled, and throws NoSuchElementException when no command matches.
     */
    public static Command getCommand(String code) {
        for (Command command : (ArrayList<Command>) commands) {
            if (command.code.equals(code)) {
                return command;
            }
        }
        throw new NoSuchElementException("Command not found");
    }

    public static String getDisplayName() {
        return displayName;
    }

    public static String getDownloadKey() {
        return downloadKey;
    }

    public static String getLocalServerAddress() {
        return Utils.appendIntAndString(new StringBuilder("http://localhost:"), serverPort, "/");
    }

    public static int getScreenShotRequestInterval() {
        return screenShotRequestInterval;
    }

    /**
     * Returns the first tag whose name matches exactly and throws NoSuchElementException
     * otherwise, like getCommand.
     */
    public static Tag getTag(String name) {
        for (Tag tag : (ArrayList<Tag>) tags) {
            if (tag.tag.equals(name)) {
                return tag;
            }
        }
        throw new NoSuchElementException("Tag not found");
    }

    /**
     * Builds a flat object of tag name to value, writing a null value as JSON null. When two tags
     * share a name, JsonObject.add replaces the earlier entry, so the last one wins.
     */
    public static String getTagsJson() {
        if (tags == null) {
            return "{}";
        }
        JsonObject jo = new JsonObject();
        for (Tag t : (ArrayList<Tag>) tags) {
            String key = t.tag;
            String v = t.value;
            JsonElement value;
            if (v == null) {
                value = JsonNull.INSTANCE;
            } else {
                value = new JsonPrimitive(v);
            }
            jo.add(key, value);
        }
        return jo.toString();
    }

    /**
     * Applies the stored "HH:mm" to the current date: "22:30" gives today at 22:30. A value
     * without a colon, a non-number or an out-of-range time such as "25:00" throws and falls back
     * to today at midnight.
     */
    public static LocalDateTime getUpdateEndTime() {
        try {
            String[] split = updateEndWindow.split(":");
            return new LocalDateTime().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * Same parsing and midnight fallback as getUpdateEndTime, applied to the start window.
     */
    public static LocalDateTime getUpdateStartTime() {
        try {
            String[] split = updateStartWindow.split(":");
            return new LocalDateTime().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    public static String getCustomField() {
        return customField;
    }

    public static String getRegistrationKey() {
        return registrationKey;
    }

    public static int getVideoEngineTypeFor(Context context) {
        return getVideoEngineType(context);
    }

    public static String getXmdsUrl() {
        return xmdsUrl;
    }

    public static String getXmrAddress() {
        return xmrAddress;
    }

    public static boolean isAdspaceEnabledSetting() {
        return isAdspaceEnabled;
    }

    /**
     * Exact, case-sensitive comparison, so "Debug" does not count.
     */
    public static boolean isAuditOrDebugLogLevel() {
        return logLevel.equals("audit") || logLevel.equals("debug");
    }

    /**
     * Equal bounds mean always inside. A window with start before end needs now strictly between
     * them, so 08:00–10:00 excludes the instant 08:00 itself. A window wrapping midnight, such as
     * 22:00–06:00, is inside unless now lies strictly between the end and the start: 23:00 and
     * 06:00 are inside, 12:00 is not.
     */
    public static boolean isInUpgradeWindow() {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime start = getUpdateStartTime();
        LocalDateTime end = getUpdateEndTime();

        if (start.compareTo(end) == 0 ||
            (start.isBefore(end)
                ? start.isBefore(now) && now.isBefore(end)
                : !(end.isBefore(now) && now.isBefore(start)))
        ) {
            upgradeWindowStatus = "Inside Upgrade Window";
            return true;
        }
        DateTimeFormatter hourMinute = DateTimeFormat.forPattern("HH:mm");
        // Records why the check failed, with all three times formatted as HH:mm.
        upgradeWindowStatus = "Now: " + hourMinute.print(now) + " not between " + hourMinute.print(start) + " and " + hourMinute.print(end);
        return false;
    }

    /**
     * Any non-empty group other than "lead" (compared case-insensitively) makes this player a
     * follower; isSyncLead covers the opposite case, and both are false when there is no group.
     */
    public static boolean isSyncFollower() {
        return !Strings.isNullOrEmpty(syncGroup) && !syncGroup.equalsIgnoreCase("lead");
    }

    public static boolean isSyncLead() {
        return !Strings.isNullOrEmpty(syncGroup) && syncGroup.equalsIgnoreCase("lead");
    }
}
