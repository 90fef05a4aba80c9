package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.widget.k_2;
import androidx.emoji2.text.r_2;
import androidx.emoji2.text.s_2;

import app.dsd.DsdEngine;
import app.dsd.EthernetSerialEngine;
import app.device.sony.SonyMacProvider;
import app.calvora.QuavalorManager;
import app.parsing.SharpDisplayControl;

import amazon.display.control.AmazonDisplayController;
import device.hisense.HisenseDevice;

import app.fonts.EmojiFontConfig;
import app.compat.QuavalorHolder;
import app.amino.AminoDeviceControl;
import app.tpv.TpvDeviceControl;
import app.zip.ZipEndRecord;
import app.datasource.RtpDataSpec;
import app.cues.ClippedSegment;
import app.cues.Timeline;
import app.cues.TimeAnchor;
import app.mediautil.MediaConstants;
import app.mediautil.Scalable;
import app.util.Checks;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipException;

import org.joda.time.DateTime;
import org.joda.time.Period;

public abstract class DeviceUtils implements k_2 {
    public static Boolean cachedFlag;
    public static Method buildMethod;
    public static Constructor scaleRotateCtor;
    public static Method setRotationMethod;
    /**
     * Set by the first getDeviceControl call under the class lock, then reused; null until that
     * call.
     */
    public static CriteriaManager deviceControl;
    public static boolean loaded;
    /**
     * Time the network was first seen down; null means no outage is being tracked.
     */
    public static DateTime downtimeStart;

    /**
     * Builds a fixed 24-byte header: two fixed bytes, the marker, the first 4 chars of prefix at
     * 3–6, the first 16 chars of id at 7–22, then a fixed last byte. prefix needs at least 4 chars
     * and id at least 16, or charAt throws. Each char keeps only its low 8 bits.
     */
    public static byte[] buildHeader(char marker, String prefix, String id) {
        byte[] header = new byte[24];
        int index = 0;
        header[0] = 42;
        header[1] = 83;
        header[2] = (byte) marker;
        for (int j = 0; j < 4; j++) {
            header[j + 3] = (byte) prefix.charAt(j);
        }
        for (; index < 16; index++) {
            header[index + 7] = (byte) id.charAt(index);
        }
        header[23] = 10;
        return header;
    }

    public static void checkNotNull(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Returns a config for the first emoji font provider owned by a system app. Returns null when
     * there is none or its package cannot be looked up. The provider's signing certificates become
     * a single certificate set.
     */
    public static s_2 createEmojiConfig(Context context) {
        // From API 28 a different helper fetches the package signatures.
        QuavalorHolder holder = Build.VERSION.SDK_INT >= 28 ? new androidx.emoji2.text.c_2(1) : new QuavalorHolder(1);
        PackageManager packageManager = context.getPackageManager();
        checkNotNull("Package manager required to locate emoji font provider", packageManager);
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        int index = 0;
        Iterator<ResolveInfo> iterator = packageManager.queryIntentContentProviders(intent, 0).iterator();
        s_2 fallback;
        ProviderInfo info;
        // Find the first provider that belongs to a system app
        while (true) {
            boolean hasNext = iterator.hasNext();
            fallback = null;
            if (!hasNext) {
                info = null;
                break;
            }
            info = iterator.next().providerInfo;
            if (info == null) {
                continue;
            }
            ApplicationInfo applicationInfo = info.applicationInfo;
            // Bit 1 is ApplicationInfo.FLAG_SYSTEM; providers from non-system apps are skipped.
            if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                break;
            }
        }
        EmojiFontConfig config;
        if (info != null) {
            try {
                String authority = info.authority;
                String packageName = info.packageName;
                Signature[] signatures = holder.getSignatures(packageManager, packageName);
                ArrayList list = new ArrayList<>();
                int length = signatures.length;
                for (; index < length; index++) {
                    list.add(signatures[index].toByteArray());
                }
                List list1 = Collections.singletonList(list);
                config = new EmojiFontConfig(authority, packageName, "emojicompat-emoji-font", list1);
            } catch (PackageManager.NameNotFoundException ex) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", ex);
                config = null;
            }
        } else {
            config = null;
        }
        return config != null ? new s_2(new r_2(context, config)) : fallback;
    }

    /**
     * The mask stops a negative low from sign-extending over high: packLong(1, -1) is 0x1FFFFFFFF.
     */
    public static long packLong(int high, int low) {
        return low & 0xffffffffL | (long) high << 32;
    }

    /**
     * Turns wifi off, then on, to force a reconnect. Any failure, such as a missing service or
     * permission, is logged and swallowed. The event is recorded only after a successful cycle.
     */
    public static void cycleWifi(Context context, boolean onlyIfDisconnected) {
        Log2.setTag("NetworkManager").trace("cycleWifi");
        try {
            if (onlyIfDisconnected && isNetworkConnected(context)) {
                Log2.setTag("NetworkManager").info("cycleWifi: already connected and onlyIfDisconnected is true");
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
            wifiManager.setWifiEnabled(true);
            XmdsReporter.recordEvent(context, "Network Cycle", "both", null, "Wifi cycled");
            Log2.setTag("NetworkManager")
                    .info("cycleWifi: Wifi cycled after %s failed connections", XmdsClient.failedConnections);
            return;
        } catch (Exception ex) {
            Log2.setTag("NetworkManager")
                    .error("cycleWifi: Unable to cycle wifi after %s failed connections", XmdsClient.failedConnections);
            return;
        }
    }

    /**
     * The log helpers all write under the tag "a" and reject a null message before logging.
     */
    public static void logError(String message, Throwable e) {
        Checks.checkNotNull("msg", message);
        Log.e("a", message, e);
    }

    /**
     * values must be sorted ascending by packed value, as binarySearch requires.
     */
    public static boolean containsPacked(long[] values, int high, int low) {
        return Arrays.binarySearch(values, packLong(high, low)) >= 0;
    }

    /**
     * Scans backwards for the zip end of central directory record and reads
     * the central directory size and offset from it.
     */
    public static ZipEndRecord readZipEndRecord(RandomAccessFile file) throws IOException {
        long length = file.length();
        long pos = length - 22L;
        long minPos = 0L;
        if (pos < 0L) {
            throw new ZipException("File too short to be a zip file: " + file.length());
        }
        // The record is 22 bytes plus a comment of at most 65535 bytes, so the search stops 65558
        // bytes from the end. Shorter files are searched back to 0.
        long searchStart = length - 65558L;
        if (searchStart >= 0L) {
            minPos = searchStart;
        }
        // readInt is big-endian while zip fields are little-endian, so the signature is compared
        // byte-reversed.
        int reverseBytes = Integer.reverseBytes(101010256);
        do {
            file.seek(pos);
            if (file.readInt() == reverseBytes) {
                // Skips the disk number, the central directory disk and the two entry counts, 2
                // bytes each.
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);
                ZipEndRecord record = new ZipEndRecord(0);
                // The mask keeps the 32-bit value unsigned.
                record.size = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
                record.offset = Integer.reverseBytes(file.readInt()) & 0xffffffffL;
                return record;
            }
            pos -= 1L;
        } while (pos >= minPos);
        throw new ZipException("End Of Central Directory signature not found");
    }

    /**
     * Returns null when no outage is being tracked, otherwise the time since downtimeStart.
     */
    public static Period getDowntimePeriod() {
        if (downtimeStart == null) {
            return null;
        }
        return new Period(downtimeStart, new DateTime(), 0);
    }

    public static RtpDataSpec createRtpTrack(int port) {
        int constant = MediaConstants.sdkVersion;
        Locale locale = Locale.US;
        Uri uri = Uri.parse("rtp://0.0.0.0:" + port);
        Map map = Collections.EMPTY_MAP;
        return new RtpDataSpec(uri, 1, null, map, 0L, -1L, null, 0);
    }

    /**
     * Get the player's device control instance (singleton), chosen by
     * manufacturer, brand and model; falls back to CriteriaManager.
     *
     * @param context Application context
     * @return DeviceControl instance for this device
     */
    public static synchronized DeviceControl getDeviceControl(Context context) {
        if (deviceControl == null) {
            if (DeviceUtils.isDsDevice()) {
                deviceControl = new DsdEngine(context);
            } else if (DeviceUtils.isDscsDevice()) {
                deviceControl = new EthernetSerialEngine(context);
            } else if (Build.BRAND.equalsIgnoreCase("Hisense") &&
                    (Build.MODEL.startsWith("DM") || Build.MODEL.equalsIgnoreCase("VIDAA_TV"))) {
                deviceControl = new HisenseDevice(context);
            } else if (DeviceUtils.isTpvDevice()) {
                deviceControl = new TpvDeviceControl(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                deviceControl = new SonyMacProvider(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Sharp")) {
                deviceControl = new SharpDisplayControl(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Amino")) {
                deviceControl = new AminoDeviceControl(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Quavalor") && Build.MODEL.equalsIgnoreCase("DN83")) {
                deviceControl = new QuavalorManager(context);
            } else if (DeviceUtils.isAmazonDevice()) {
                deviceControl = new AmazonDisplayController(context);
            } else {
                deviceControl = new CriteriaManager(context);
            }
        }
        return deviceControl;
    }

    public static void logInfo(String message) {
        Checks.checkNotNull("msg", message);
        Log.i("a", message);
    }

    public static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.equalsIgnoreCase("AFKLNK");
    }

    public static boolean isDsDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("ShiningWorth") || Build.MANUFACTURER.equalsIgnoreCase("DSDevices")) && (Build.MODEL.equalsIgnoreCase("DSDA1") || Build.MODEL.equalsIgnoreCase("DSDX5"));
    }

    public static boolean isDscsDevice() {
        return Build.MODEL.equalsIgnoreCase("dscs9x") || Build.MODEL.equalsIgnoreCase("dscs95");
    }

    /**
     * Connecting counts as connected. A NullPointerException, such as one from a missing
     * ConnectivityManager, is also treated as connected, so cycleWifi with onlyIfDisconnected then
     * does nothing.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            return true;
        }
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("TPV");
    }

    /**
     * Unlike isNetworkConnected, a NullPointerException here gives false.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Only the first failed check sets downtimeStart and records "start". While up, an "end" event
     * is recorded on every call, with the outage length if one is being tracked.
     */
    public static void logNetworkState(Context context) {
        if (isNetworkConnected(context)) {
            if (downtimeStart == null) {
                XmdsReporter.recordEvent(context, "Network Cycle", "end", null, "Network up");
            } else {
                XmdsReporter.recordEvent(context, "Network Cycle", "end", null, "Network up after " + getDowntimePeriod());
            }
        } else if (downtimeStart == null) {
            downtimeStart = new DateTime();
            XmdsReporter.recordEvent(context, "Network Cycle", "start", null, "Network down");
        }
    }

    /**
     * Emits the span from time(i) to time(i+1) with the contents at time(i). Non-empty contents at
     * the last time throw, as there is no end time; zero-length spans are skipped.
     */
    public static void emitSegment(Timeline timeline, int segmentIndex, Scalable consumer) {
        long start = timeline.getTime(segmentIndex);
        List contents = timeline.getContentsAt(start);
        if (!contents.isEmpty()) {
            if (segmentIndex == timeline.getTimeCount() - 1) {
                throw new IllegalStateException();
            }
            long duration = timeline.getTime(segmentIndex + 1) - timeline.getTime(segmentIndex);
            if (duration > 0) {
                consumer.accept(new ClippedSegment(contents, start, duration));
            }
        }
    }

    /**
     * The three reflection handles are cached; if any is null, all three are looked up again.
     * Throws when the media3 effect builder is not on the classpath.
     */
    public static void loadScaleRotateReflection() throws ClassNotFoundException, NoSuchMethodException {
        if (scaleRotateCtor != null && setRotationMethod != null && buildMethod != null) {
            return;
        }
        Class<?> builderClass = Class.forName("androidx.media3.effect.ScaleAndRotateTransformation$Builder");
        scaleRotateCtor = builderClass.getConstructor();
        setRotationMethod = builderClass.getMethod("setRotationDegrees", Float.TYPE);
        buildMethod = builderClass.getMethod("build");
    }

    /**
     * Emits the segments from the anchor time onwards, first clipping the one
     * the anchor falls into; with includeEarlier also emits the earlier ones.
     * -9223372036854775807L marks an unset anchor time.
     */
    public static void emitSegments(Timeline timeline, TimeAnchor anchor, Scalable consumer) {
        long startTime = anchor.time;
        int index = 0;
        int firstIndex;
        if (startTime == -9223372036854775807L) {
            firstIndex = 0;
        } else {
            firstIndex = timeline.getNextIndex(startTime);
            if (firstIndex == -1) {
                // -1 means no time after the anchor; starting past the end emits nothing forward.
                firstIndex = timeline.getTimeCount();
            }
            // An anchor exactly on a boundary starts at that boundary, so nothing is clipped.
            if (firstIndex > 0 && timeline.getTime(firstIndex - 1) == startTime) {
                firstIndex--;
            }
        }
        boolean clipped;
        if (startTime != -9223372036854775807L && firstIndex < timeline.getTimeCount()) {
            List contents = timeline.getContentsAt(startTime);
            long nextTime = timeline.getTime(firstIndex);
            if (!contents.isEmpty()) {
                long anchorTime = anchor.time;
                if (anchorTime < nextTime) {
                    consumer.accept(new ClippedSegment(contents, anchorTime, nextTime - anchorTime));
                    clipped = true;
                } else {
                    clipped = false;
                }
            } else {
                clipped = false;
            }
        } else {
            clipped = false;
        }
        for (int segment = firstIndex; segment < timeline.getTimeCount(); segment++) {
            emitSegment(timeline, segment, consumer);
        }
        if (anchor.includeEarlier) {
            if (clipped) {
                // The segment holding the anchor is covered by the two clipped pieces, so the
                // earlier loop stops before it.
                firstIndex--;
            }
            for (; index < firstIndex; index++) {
                emitSegment(timeline, index, consumer);
            }
            if (clipped) {
                consumer.accept(new ClippedSegment(timeline.getContentsAt(startTime), timeline.getTime(firstIndex), startTime - timeline.getTime(firstIndex)));
            }
        }
    }

    public static void logWarn(String message) {
        Checks.checkNotNull("msg", message);
        Log.w("a", message);
    }

    public static void logWarning(String message, Throwable e) {
        Checks.checkNotNull("msg", message);
        Log.w("a", message, e);
    }
}
