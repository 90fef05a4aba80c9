/*
 * Wraps the player's calls to the CMS's SOAP service and keeps the static state the rest of the
 * player reads. register first lets moveToNewCms switch to a newly named CMS, probes the protocol
 * version and sends RegisterDisplay; once authorised, applySettings writes the returned settings
 * into the default preferences and reloads PlayerSettings. Collection lists the required files,
 * downloads each in chunks with an MD5 check, refreshes schedule.xml and reports the inventory
 * back. SOAP calls reset failedConnections on success and count each XmdsException. The licence
 * decision lives in the preferences, and getDisplayState combines it with the registration flag.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.core.FileStorage;
import app.device.DeviceUtils;
import app.device.GenericDevice;
import app.device.MemoryReport;
import app.xmds.XmdsException;
import report.ErrorReport;
import soap.SoapService;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import util.converter.AbstractConverter;

/**
 * The player's side of the CMS conversation (see soap.SoapService for the messages). It holds what
 * the rest of the player reads about the CMS: registration, the last status message, failed
 * connections, the last collection time and the licence state.
 *
 * <p>The licence is decided by the licence server (LicenceChecker); this class only keeps the
 * answer. A display is unlicensed until a check says otherwise.
 */
public final class XmdsClient
{
    public static final String TAG = "XMDS";

    /**
     * One shared client with 30 s to connect and 120 s for each read and write, leaving room for 2
     * MiB chunk transfers and slow answers; LicenceChecker and checkDateTime send through it too.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(120L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
            .build();

    /** The same client under the name the ad dispatch uses. */
    public static final OkHttpClient client = httpClient;

    /** The path of the CMS's SOAP endpoint below a CMS address. */
    public static final String XMDS_PATH = "/xmds.php";

    public static final String READY_MESSAGE = "Display is active and ready to start.";

    /** Bytes asked for per GetFile call. */
    public static final int CHUNK_SIZE = 2 * 1024 * 1024;

    /** Settings the CMS sends that the preferences keep as booleans; all others are strings. */
    public static final HashSet<String> BOOLEAN_SETTINGS = new HashSet<>(Arrays.asList(
            "autoRestart", "startOnBoot", "timeSyncFromCms", "statsEnabled", "isRecordGeoLocationOnProofOfPlay",
            "isTouchEnabled", "blacklistVideo", "sendCurrentLayoutAsStatusUpdate", "screenShotRequested",
            "expireModifiedLayouts", "installWithAdb", "installWithLoadedLinkLibraries", "useSurfaceVideoView",
            "webCacheEnabled", "restartWifiOnConnectionFailure", "embeddedServerAllowWan", "checkDateTimeOnStart",
            "isAdspaceEnabled", "preventDisableAdb", "disableTimerManagement", "forceHttps"));

    /** Settings that belong to this display alone and are never taken from the CMS. */
    public static final HashSet<String> LOCAL_SETTINGS = new HashSet<>(Arrays.asList(
            "serverAddress", "serverKey", "hardwareKey", "emailAddress", "licenceProvidedByCms",
            "pendingUpgradeMd5", "installedUpgradeMd5", "lastTimerAssertDate", "licensed", "licenceState",
            "licenceLastCheck", "cmsVersion", "commands", "tags", "xmrNetworkPort"));

    public static volatile LocalDateTime lastSyncTime = null;
    /**
     * Consecutive failed CMS calls; connectionSucceeded sets it back to 0, and buildStatus sends
     * it so the CMS can see how long the display has been failing.
     */
    public static volatile int failedConnections = 0;
    /**
     * Text of the last RegisterDisplay answer, or the reason registration failed or could not
     * start.
     */
    public static volatile String lastStatusMessage = null;
    /**
     * Set by LocationReport when a currentLayoutId status is queued and sent by buildStatus; empty
     * until then.
     */
    public static volatile String currentLayoutId = "";
    /**
     * True only after the last register call got status 0; any failure or other status clears it,
     * and getDisplayState reads it.
     */
    public static volatile boolean registered = false;
    /** As the licence server last named it: "unlicensed", "trial", "licensed", "expired" ... */
    public static volatile String licenceState = "unlicensed";

    /**
     * The store that applySettings and moveToNewCms write and then hand to PlayerSettings.load to
     * read back.
     */
    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ---- application identity ----

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppPackage(Context context) {
        return getPackageName(context);
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package detail; a failed lookup yields null, which the
            // version getters below turn into 0 or "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static String getRevision(Context context) {
        // The revision is the version code as text; code 142 gives "142", and an unreadable
        // package gives "0".
        return Integer.toString(getVersionCode(context));
    }

    // ---- registration ----

    public static boolean isRegistered() {
        return registered;
    }

    /**
     * The protocol version of the CMS. With useCache the version stored by an earlier probe is
     * returned when there is one; otherwise the CMS is asked ("?what") and the answer stored.
     */
    public static int getVersion(Context context, boolean useCache) {
        SharedPreferences p = prefs(context);
        int cached = PlayerSettings.getInt(p, "cmsVersion", 0);
        // A cached value of 0 or less counts as none, so the CMS is asked even when useCache is
        // set.
        if (useCache && cached > 0) {
            return cached;
        }
        // A probe result of 0 or less counts as a failure, and the cached value, which may itself
        // be 0, is returned instead.
        int version = SoapService.detectVersion(context, PlayerSettings.xmdsUrl + "?what", false);
        if (version > 0) {
            if (version != cached) {
                // Written as a string, and only when it differs, so an unchanged version costs no
                // preference write.
                p.edit().putString("cmsVersion", Integer.toString(version)).apply();
            }
            return version;
        }
        return cached;
    }

    public static SoapService getService(Context context) {
        return AbstractConverter.createXmdsClient(context);
    }

    /**
     * Registers the display with the CMS and applies the settings it returns. Returns true when
     * the CMS says the display is authorised.
     */
    public static synchronized boolean register(Context context) {
        // With no CMS address there is nothing to call; the message tells why and the registration
        // flag is cleared.
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            lastStatusMessage = "No CMS address configured";
            registered = false;
            return false;
        }
        // Runs first so a move to a new CMS, which reloads PlayerSettings, takes effect before the
        // version probe and the registration below.
        moveToNewCms(context);
        try {
            // Refreshes the stored protocol version against the current CMS, bypassing the cache;
            // the returned value is not needed here.
            getVersion(context, false);
            Element display = getService(context).registerDisplay(PlayerSettings.hardwareKey, PlayerSettings.getDisplayName(),
                    "android", getVersionName(context), getVersionCode(context), "Android " + Build.VERSION.RELEASE,
                    getMacAddress(context), PlayerSettings.getConfigHash());
            // Any answer, even one that refuses the display, proves the CMS is reachable.
            connectionSucceeded();
            // A missing or unreadable status falls back to 2; every value but 0, such as "1",
            // leaves the display unregistered.
            int status = parseInt(display.getAttribute("status"), 2);
            lastStatusMessage = display.getAttribute("message");
            registered = status == 0;
            Log2.setTag(TAG).debug("register: status %s, %s", status, lastStatusMessage);
            if (registered) {
                // Settings are taken only from a CMS that has authorised the display.
                applySettings(context, display);
            }
            return registered;
        } catch (XmdsException e) {
            registered = false;
            lastStatusMessage = e.getMessage();
            // Counting the failure here may cycle the Wi-Fi on every third failure in a row.
            connectionFailed(context, e);
            return false;
        }
    }

    /**
     * When the CMS has named a new CMS (newCmsAddress / newCmsKey), the display registers there;
     * once the new CMS knows it, the new address and key replace the old ones.
     */
    public static void moveToNewCms(Context context) {
        String address = PlayerSettings.newCmsAddress;
        String key = PlayerSettings.newCmsKey;
        // Nothing to do without both a new address and a new key, or when they equal the pair
        // already in use.
        if (Strings.isNullOrEmpty(address) || Strings.isNullOrEmpty(key)
                || (address.equals(PlayerSettings.serverAddress) && key.equals(PlayerSettings.serverKey))) {
            return;
        }
        try {
            // A separate service for the new CMS: the endpoint path is appended to the bare
            // address, so an address A is called at A/xmds.php with the new key.
            SoapService service = AbstractConverter.createXmdsClientFor(context, address + XMDS_PATH, key);
            Element display = service.registerDisplay(PlayerSettings.hardwareKey, PlayerSettings.getDisplayName(),
                    "android", getVersionName(context), getVersionCode(context), "Android " + Build.VERSION.RELEASE,
                    getMacAddress(context), PlayerSettings.getConfigHash());
            int status = parseInt(display.getAttribute("status"), 2);
            // Status 0 or 1 means the new CMS knows the display, authorised or not; any other
            // status or an exception keeps the current CMS and leaves the move pending for the
            // next register.
            if (status == 0 || status == 1) {
                SharedPreferences p = prefs(context);
                // The pending fields are cleared so the move does not repeat, and cmsVersion is
                // dropped so the next probe asks the new CMS instead of reusing the old one's
                // version.
                p.edit().putString("serverAddress", address).putString("serverKey", key)
                        .putString("newCmsAddress", "").putString("newCmsKey", "").remove("cmsVersion").commit();
                PlayerSettings.load(p, context, true);
                XmdsReporter.report(new ErrorReport(context, "CMS Change", "both", null, "Moved to the CMS at " + address), true);
            }
        } catch (Exception e) {
            Log2.setTag(TAG).error("moveToNewCms: %s not ready, staying with the current CMS, e = %s", address, e.getMessage());
        }
    }

    /**
     * Writes the settings of a RegisterDisplay answer into the preferences, in the types
     * PlayerSettings.load reads (booleans as booleans, numbers as strings, commands and tags as
     * JSON), and loads them.
     */
    public static void applySettings(Context context, Element display) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor editor = p.edit();
        // Start from the stored push-messaging values so the port below can still be derived when
        // this answer omits some of them.
        String xmrType = PlayerSettings.getString(p, "xmrType", "zmq");
        String xmrNetworkAddress = PlayerSettings.getString(p, "xmrNetworkAddress", "");
        String xmrWebSocketAddress = PlayerSettings.getString(p, "xmrWebSocketAddress", "");
        // Walks direct children only; each element is one setting, named by its tag and valued by
        // its trimmed text, while text nodes between elements are skipped.
        for (Node n = display.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element setting = (Element) n;
            String name = setting.getNodeName();
            String value = setting.getTextContent().trim();
            if (name.equals("commands")) {
                // Commands and tags arrive as nested elements; they are turned into lists and
                // stored as JSON that CommandListType and TagListType read back.
                editor.putString("commands", new Gson().toJson(readCommands(setting)));
            } else if (name.equals("tags")) {
                editor.putString("tags", new Gson().toJson(readTags(setting)));
            } else if (LOCAL_SETTINGS.contains(name)) {
                Log2.setTag(TAG).debug("applySettings: %s is a local setting, ignored", name);
            } else if (BOOLEAN_SETTINGS.contains(name)) {
                // "1", "true" or "on", the words in any case, give true; anything else, an empty
                // value included, gives false.
                editor.putBoolean(name, value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on"));
            } else {
                // Every other setting, numbers included, is kept as a string; the push-messaging
                // values are also tracked for the port below.
                editor.putString(name, value);
                if (name.equals("xmrType")) xmrType = value;
                if (name.equals("xmrNetworkAddress")) xmrNetworkAddress = value;
                if (name.equals("xmrWebSocketAddress")) xmrWebSocketAddress = value;
            }
        }
        // Push messaging is on when the CMS names an address for it; its port enables it.
        int port = -1;
        if (xmrType.equalsIgnoreCase("ws")) {
            port = Math.max(portOf(Strings.isNullOrEmpty(xmrWebSocketAddress) ? PlayerSettings.serverAddress : xmrWebSocketAddress), 0);
        } else if (!Strings.isNullOrEmpty(xmrNetworkAddress)) {
            port = portOf(xmrNetworkAddress);
        }
        // The port is a local setting, so only this derivation writes it; it is stored as text
        // like the other numbers and set in memory too.
        editor.putString("xmrNetworkPort", Integer.toString(port));
        // All edits are committed in one batch before PlayerSettings.load reads them back.
        editor.commit();
        PlayerSettings.xmrNetworkPort = port;
        PlayerSettings.load(p, context, true);
        // The CMS names the display's time zone; the device follows it.
        String zone = PlayerSettings.displayTimeZone;
        // Only a named zone that differs from the current default is applied; a failure is logged
        // and leaves the stored settings in place.
        if (!Strings.isNullOrEmpty(zone) && !zone.equals(java.util.TimeZone.getDefault().getID())) {
            try {
                DeviceUtils.getDeviceControl(context).setTimeZone(zone);
            } catch (Exception e) {
                Log2.setTag(TAG).error("applySettings: unable to set the time zone %s, e = %s", zone, e.getMessage());
            }
        }
    }

    public static ArrayList<Command> readCommands(Element commands) {
        ArrayList<Command> list = new ArrayList<>();
        // getElementsByTagName matches descendants at any depth; absent attributes read as empty
        // strings.
        NodeList nodes = commands.getElementsByTagName("command");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element c = (Element) nodes.item(i);
            list.add(new Command(c.getAttribute("code"), c.getAttribute("commandString"), c.getAttribute("validationString")));
        }
        return list;
    }

    public static ArrayList<Tag> readTags(Element tags) {
        ArrayList<Tag> list = new ArrayList<>();
        NodeList nodes = tags.getElementsByTagName("tag");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element t = (Element) nodes.item(i);
            // A tag without a value attribute keeps null, unlike one whose value is empty.
            list.add(new Tag(t.getAttribute("name"), t.hasAttribute("value") ? t.getAttribute("value") : null));
        }
        return list;
    }

    /** The port of an address such as tcp://host:9505; -1 when it names none. */
    public static int portOf(String address) {
        if (Strings.isNullOrEmpty(address)) {
            return -1;
        }
        String rest = address.contains("://") ? address.substring(address.indexOf("://") + 3) : address;
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            rest = rest.substring(0, slash);
        }
        int colon = rest.lastIndexOf(':');
        if (colon < 0) {
            // With no port the scheme's default applies: https and wss give 443, http and ws 80,
            // anything else -1. The secure schemes are tested first because "https" also starts
            // with "http".
            return address.startsWith("https") || address.startsWith("wss") ? 443 : address.startsWith("http") || address.startsWith("ws") ? 80 : -1;
        }
        // Text after the colon that is not a number gives -1.
        return parseInt(rest.substring(colon + 1), -1);
    }

    public static String getMacAddress(Context context) {
        try {
            // A device control that is not a GenericDevice throws here and, like any other
            // failure, yields an empty MAC.
            String mac = ((GenericDevice) DeviceUtils.getDeviceControl(context)).getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static void connectionSucceeded() {
        failedConnections = 0;
    }

    /**
     * Counts a failed call. After every third failure in a row the Wi-Fi is cycled when the CMS
     * asked for that (restartWifiOnConnectionFailure).
     */
    public static void connectionFailed(Context context, Exception e) {
        failedConnections++;
        Log2.setTag(TAG).error("CMS call failed (%s in a row), e = %s", failedConnections, e.getMessage());
        // With the option on, failures 3, 6, 9 and so on cycle the Wi-Fi; the count keeps growing
        // until a success resets it.
        if (PlayerSettings.restartWifiOnConnectionFailure && failedConnections % 3 == 0) {
            DeviceUtils.cycleWifi(context, false);
        }
    }

    // ---- collection ----

    /** One file of the RequiredFiles answer. */
    public static final class RequiredFile {
        public String type;
        public String id;
        public String saveAs;
        /**
         * 0 when the attribute is absent or unreadable; download then reads until a chunk comes
         * back short.
         */
        public long size;
        public String md5;
        public String code;
        /**
         * 0 when the attribute is absent or unreadable.
         */
        public int updateInterval;
        /**
         * Starts false; mediaInventory reports it as 1 or 0.
         */
        public boolean complete;
    }

    public static ArrayList<RequiredFile> requiredFiles(Context context) throws XmdsException {
        try {
            Element files = getService(context).requiredFiles(PlayerSettings.hardwareKey);
            connectionSucceeded();
            ArrayList<RequiredFile> list = new ArrayList<>();
            // Matches file elements at any depth of the answer.
            NodeList nodes = files.getElementsByTagName("file");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element f = (Element) nodes.item(i);
                RequiredFile rf = new RequiredFile();
                rf.type = f.getAttribute("type");
                rf.id = f.getAttribute("id");
                rf.saveAs = f.getAttribute("saveAs");
                rf.size = parseLong(f.getAttribute("size"), 0);
                rf.md5 = f.getAttribute("md5");
                rf.code = f.getAttribute("code");
                rf.updateInterval = parseInt(f.getAttribute("updateInterval"), 0);
                list.add(rf);
            }
            return list;
        } catch (XmdsException e) {
            connectionFailed(context, e);
            throw e;
        }
    }

    /**
     * Downloads one required file in chunks into the library, checks its MD5 and records it.
     */
    public static void download(Context context, RequiredFile file) throws Exception {
        SoapService service = getService(context);
        File target = FileStorage.getFile(context, file.saveAs);
        // Data goes to a ".part" file first so the library never holds a partial or unchecked file
        // under its real name.
        File part = new File(target.getPath() + ".part");
        // The digest is fed as chunks arrive, so the file need not be read again to check it.
        MessageDigest digest = HashUtil.newDigest();
        long offset = 0;
        try (OutputStream out = new FileOutputStream(part)) {
            // Without a known size, chunks are asked until one comes back short.
            long asked;
            byte[] chunk;
            // A legacy service gets a single call; otherwise chunks are asked until the known size
            // is reached or, with no size, until a chunk comes back shorter than asked.
            do {
                // With a known size the last request asks only for the rest; a 5 MiB file asks 2,
                // 2, then 1 MiB.
                asked = file.size > 0 ? Math.min(CHUNK_SIZE, file.size - offset) : CHUNK_SIZE;
                chunk = service.getFile(PlayerSettings.hardwareKey, file.id, file.type, offset, asked);
                connectionSucceeded();
                // An empty chunk ends the transfer at once, whatever the size says.
                if (chunk.length == 0) {
                    break;
                }
                out.write(chunk);
                digest.update(chunk);
                offset += chunk.length;
            } while (!service.isLegacy() && (file.size > 0 ? offset < file.size : chunk.length == asked));
        }
        String md5 = HashUtil.toHex(digest.digest());
        // A file listed without an md5 is accepted unchecked; on a mismatch the part file is
        // removed and any existing library copy stays as it was.
        if (!Strings.isNullOrEmpty(file.md5) && !file.md5.equalsIgnoreCase(md5)) {
            part.delete();
            throw new Exception("MD5 mismatch for " + file.saveAs + ": expected " + file.md5 + ", got " + md5);
        }
        // File.renameTo can fail when the target exists, so the old copy is removed first.
        if (target.exists()) {
            target.delete();
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new Exception("Unable to store " + file.saveAs);
        }
        // Records the file under the digest computed while downloading.
        FileStorage.getInstance(context).addFile(file.saveAs, md5);
    }

    /** The schedule from the CMS, saved as schedule.xml in the library. Returns true when it changed. */
    public static boolean schedule(Context context) throws Exception {
        String xml;
        try {
            xml = getService(context).schedule(PlayerSettings.hardwareKey);
            connectionSucceeded();
        } catch (XmdsException e) {
            connectionFailed(context, e);
            throw e;
        }
        // The hash is taken over the same UTF-8 bytes that are written, so the recorded hash
        // matches the file.
        byte[] data = xml.getBytes("UTF-8");
        FileStorage storage = FileStorage.getInstance(context);
        String md5 = HashUtil.bytesHash(data);
        File target = FileStorage.getFile(context, "schedule.xml");
        // Unchanged only when the file exists and its recorded hash equals the new one; a missing
        // file is rewritten even when the hash matches.
        if (target.isFile() && md5.equals(storage.getHash("schedule.xml"))) {
            return false;
        }
        File part = new File(target.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        if (!part.renameTo(target)) {
            throw new Exception("Unable to store schedule.xml");
        }
        // The hash is recorded only after the new file is in place, so a failed write keeps the
        // old file and hash together.
        storage.addFile("schedule.xml", md5);
        return true;
    }

    public static boolean mediaInventory(Context context, ArrayList<RequiredFile> files) throws XmdsException {
        StringBuilder xml = new StringBuilder("<files>");
        // One timestamp is shared by every entry of this inventory.
        String now = formatDate(new Date());
        for (RequiredFile f : files) {
            // Text attributes pass through SoapService.escape; complete is sent as 1 or 0.
            xml.append("<file type=\"").append(SoapService.escape(f.type)).append("\" id=\"").append(SoapService.escape(f.id))
                    .append("\" complete=\"").append(f.complete ? 1 : 0).append("\" md5=\"").append(SoapService.escape(f.md5))
                    .append("\" lastChecked=\"").append(now).append("\"/>");
        }
        xml.append("</files>");
        // Sent through call, so it counts towards failedConnections like the other single calls.
        return call(context, s -> s.mediaInventory(PlayerSettings.hardwareKey, xml.toString()));
    }

    // ---- single calls ----

    public interface Call<T> {
        T run(SoapService service) throws XmdsException;
    }

    /**
     * Success resets the failure count; an XmdsException is counted, possibly cycling the Wi-Fi,
     * then rethrown. Other exceptions pass through uncounted.
     */
    public static <T> T call(Context context, Call<T> call) throws XmdsException {
        try {
            T result = call.run(getService(context));
            connectionSucceeded();
            return result;
        } catch (XmdsException e) {
            connectionFailed(context, e);
            throw e;
        }
    }

    public static String getResource(Context context, int layoutId, int regionId, String mediaId) throws XmdsException {
        return call(context, s -> s.getResource(PlayerSettings.hardwareKey, layoutId, regionId, mediaId));
    }

    public static String getData(Context context, int widgetId) throws XmdsException {
        return call(context, s -> s.getData(PlayerSettings.hardwareKey, widgetId));
    }

    public static String getWeather(Context context) throws XmdsException {
        return call(context, s -> s.getWeather(PlayerSettings.hardwareKey));
    }

    public static boolean submitLog(Context context, String logXml) throws XmdsException {
        return call(context, s -> s.submitLog(PlayerSettings.hardwareKey, logXml));
    }

    public static boolean submitStats(Context context, String statXml) throws XmdsException {
        return call(context, s -> s.submitStats(PlayerSettings.hardwareKey, statXml));
    }

    public static boolean notifyStatus(Context context, JSONObject status) throws XmdsException {
        // The status object travels as its JSON text.
        return call(context, s -> s.notifyStatus(PlayerSettings.hardwareKey, status.toString()));
    }

    public static boolean submitScreenShot(Context context, byte[] jpeg) throws XmdsException {
        return call(context, s -> s.submitScreenShot(PlayerSettings.hardwareKey, jpeg));
    }

    /**
     * The display's status for the CMS: the device report, the current layout, the upgrade
     * window and the active faults.
     */
    public static JSONObject buildStatus(Context context) {
        JSONObject status;
        try {
            // The device report is the base object; if it cannot be built, the status starts empty
            // and still carries the fields below.
            status = MemoryReport.getReport(context).toJson();
        } catch (Exception e) {
            status = new JSONObject();
        }
        // One try covers every field, so a failure at one field skips the rest, and the fields
        // already added are still returned.
        try {
            PlayerSettings.isInUpgradeWindow();
            status.put("lastActivity", formatDate(new Date()));
            status.put("applicationState", "running");
            status.put("currentLayoutId", currentLayoutId);
            status.put("customField", PlayerSettings.getCustomField());
            status.put("upgradeWindowStatus", PlayerSettings.upgradeWindowStatus);
            status.put("displayName", PlayerSettings.getDisplayName());
            status.put("clientVersion", getVersionName(context));
            status.put("clientCode", getVersionCode(context));
            status.put("licenceState", licenceState);
            status.put("failedConnections", failedConnections);
            status.put("faults", faultsJson());
        } catch (Exception e) {
            Log2.setTag(TAG).error("buildStatus: e = %s", e.getMessage());
        }
        return status;
    }

    public static JSONArray faultsJson() {
        JSONArray faults = new JSONArray();
        // With no active faults an empty array is sent rather than nothing.
        if (!FaultManager.hasActiveFaults()) {
            return faults;
        }
        // Works on a copy of the current faults.
        for (Fault fault : new ArrayList<>(FaultManager.getInstance().faults.values())) {
            try {
                JSONObject f = new JSONObject();
                f.put("key", fault.getKey());
                f.put("code", fault.getCode());
                f.put("reason", fault.getReason());
                faults.put(f);
            } catch (Exception ignored) {
            }
        }
        return faults;
    }

    /** Sends the status, and the faults to a CMS that takes them apart. */
    public static void sendStatus(Context context) {
        try {
            notifyStatus(context, buildStatus(context));
            SoapService service = getService(context);
            // Only a service that reports ReportFaults support gets the separate fault list; the
            // status sent above already carries the faults.
            if (service.supports("ReportFaults")) {
                service.reportFaults(PlayerSettings.hardwareKey, faultsJson().toString());
            }
        } catch (XmdsException e) {
            // An XmdsException from either call ends the attempt; notifyStatus has already counted
            // its own failure.
            Log2.setTag(TAG).debug("sendStatus: %s", e.getMessage());
        }
    }

    // ---- time ----

    /**
     * Compares the device clock with the CMS's (the Date header of its answer). A difference over
     * a minute is reported, and the clock is set when the CMS asked for that (timeSyncFromCms).
     */
    public static void checkDateTime(final Context context) throws Exception {
        // On the main thread the method runs itself again on a new thread and returns at once, so
        // callers there see no exception; errors are only logged.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // Android refuses network calls on the main thread, where Player.onStart asks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkDateTime(context);
                    } catch (Exception e) {
                        Log2.setTag(TAG).error("checkDateTime: e = %s", e.getMessage());
                    }
                }
            }, "CheckDateTime").start();
            return;
        }
        // Only the Date header of the answer is used; its body is ignored.
        Request request = new Request.Builder().url(SoapService.secure(PlayerSettings.xmdsUrl + "?what")).get().build();
        Date serverDate;
        try (Response response = httpClient.newCall(request).execute()) {
            // OkHttp gives null when the header is missing or unreadable.
            serverDate = response.headers().getDate("Date");
        }
        if (serverDate == null) {
            throw new Exception("The CMS sent no date");
        }
        // Positive means the device is ahead: a device at 12:02:30 against a CMS at 12:00:00 gives
        // 150000 ms, reported as 150 s.
        long offset = System.currentTimeMillis() - serverDate.getTime();
        Log2.setTag(TAG).debug("checkDateTime: device clock is %s ms off the CMS", offset);
        // Differences of up to a minute are only logged.
        if (Math.abs(offset) > 60000L) {
            XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_ERROR, "XFA:checkDateTime",
                    "Device time differs from the CMS by " + (offset / 1000L) + " s"), true);
            // Only with timeSyncFromCms is the device clock set to the time from the header;
            // otherwise the difference is just reported.
            if (PlayerSettings.timeSyncFromCms) {
                ((GenericDevice) DeviceUtils.getDeviceControl(context)).setTime(new LocalDateTime(serverDate.getTime()));
            }
        }
    }

    // ---- licence ----

    /**
     * The licence as last decided. With checkIfDue, a check runs first when the last one is older
     * than the licence check interval.
     */
    public static boolean isLicensed(Context context, boolean checkIfDue) {
        SharedPreferences p = prefs(context);
        if (checkIfDue) {
            long last = p.getLong("licenceLastCheck", 0L);
            // The interval is at least one minute, so 0 or 30000 still waits 60000 ms; with no
            // earlier check, last is 0 and a check is due at once.
            if (System.currentTimeMillis() - last >= Math.max(PlayerSettings.licenceCheckInterval, 60000)) {
                runLicenceCheck(context);
            }
        }
        // Reloads the in-memory state from the stored decision, so after a process restart it no
        // longer reads "unlicensed" by default.
        licenceState = p.getString("licenceState", licenceState);
        // With no stored decision the display counts as unlicensed.
        return p.getBoolean("licensed", false);
    }

    /** Asks the licence server, then the local licence, and keeps the answer. */
    public static boolean runLicenceCheck(Context context) {
        boolean licensed = false;
        try {
            // A completed remote check also sets licenceState from the server's answer.
            licensed = LicenceChecker.checkRemote(context);
        } catch (Exception e) {
            Log2.setTag(TAG).error("runLicenceCheck: remote check failed, e = %s", e.getMessage());
        }
        if (!licensed) {
            try {
                // Tried only when the remote check did not license the display.
                licensed = LicenceChecker.checkLocal(context);
            } catch (Exception e) {
                Log2.setTag(TAG).error("runLicenceCheck: local check failed, e = %s", e.getMessage());
            }
        }
        // Stored with a fresh check time even when both checks failed, so the next periodic check
        // waits a full interval.
        setLicensed(context, licensed, true);
        return licensed;
    }

    /**
     * Keeps a licence decision. checked tells that it comes from a check just made; otherwise the
     * next periodic check runs at once.
     */
    public static synchronized void setLicensed(Context context, boolean licensed, boolean checked) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean("licensed", licensed);
        // Stores the in-memory state alongside the flag.
        editor.putString("licenceState", licenceState);
        if (checked) {
            editor.putLong("licenceLastCheck", System.currentTimeMillis());
        } else {
            // Without a stored time, isLicensed sees 0 and the next check with checkIfDue runs at
            // once.
            editor.remove("licenceLastCheck");
        }
        editor.commit();
    }

    /** 1 licensed and authorised, 2 licensed but not (yet) authorised by the CMS, 3 not licensed. */
    public static int getDisplayState(Context context) {
        // Uses the stored decision and never starts a check; licensed but unregistered gives 2.
        if (!isLicensed(context, false)) {
            return 3;
        }
        return registered ? 1 : 2;
    }

    // ---- helpers ----

    public static int parseInt(String text, int fallback) {
        try {
            // Surrounding spaces are ignored, so " 42 " gives 42; null or non-numeric text gives
            // the fallback.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static String formatDate(Date date) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Locale.US keeps ASCII digits and the device's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
