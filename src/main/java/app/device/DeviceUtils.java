/*
 * Static helpers for device-level tasks: picking and caching the single DeviceControl backend from
 * Build fields, checking and cycling network connectivity, tracking network outages, building a
 * fixed-size byte header, packing two ints into a sortable long, loading media3 rotation classes
 * by reflection, and logging under a fixed tag. Outage state is shared through downtimeStart,
 * which logNetworkState sets and clears and getDowntimePeriod reads. Network events go to
 * XmdsReporter; log lines go to Log2 or android.util.Log.
 */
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


import app.dsd.DsdEngine;
import app.dsd.EthernetSerialEngine;
import app.device.sony.SonyMacProvider;
import app.calvora.QuavalorManager;
import app.parsing.SharpDisplayControl;

import amazon.display.control.AmazonDisplayController;
import device.hisense.HisenseDevice;

import app.amino.AminoDeviceControl;
import app.tpv.TpvDeviceControl;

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

public abstract class DeviceUtils {
    public static Boolean cachedFlag;
    /**
     * This field and the two below are filled together by loadScaleRotateReflection and used as
     * one cached set; its early return needs all three non-null.
     */
    public static Method buildMethod;
    public static Constructor scaleRotateCtor;
    public static Method setRotationMethod;
    public static DeviceControl deviceControl;
    public static boolean isTelevision;
    /**
     * Start of the currently tracked outage, or null when the network is considered up.
     */
    public static DateTime downtimeStart;

    /**
     * The 24 bytes are two fixed leading bytes, marker at 2, prefix chars at 3 to 6, id chars at 7
     * to 22 and a 10 at 23. prefix needs at least 4 chars and id at least 16, otherwise charAt
     * throws; longer strings are cut, and each char keeps only its low 8 bits.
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

    public static long packLong(int high, int low) {
        // Masking low as unsigned stops its sign bits from overwriting high: packLong(1, -1) gives
        // 0x1FFFFFFFF, not -1.
        return low & 0xffffffffL | (long) high << 32;
    }

    public static void cycleWifi(Context context, boolean onlyIfDisconnected) {
        Log2.setTag("NetworkManager").trace("cycleWifi");
        try {
            // With onlyIfDisconnected set, a connected or connecting network skips the cycle, and
            // so does an NPE inside the check, which counts as connected.
            if (onlyIfDisconnected && isNetworkConnected(context)) {
                Log2.setTag("NetworkManager").info("cycleWifi: already connected and onlyIfDisconnected is true");
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            // Disabling only when enabled and then enabling turns a running radio off and on, and
            // simply enables a stopped one.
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

    public static boolean containsPacked(long[] values, int high, int low) {
        // values must be sorted ascending by packed value; binarySearch on an unsorted array gives
        // undefined results.
        return Arrays.binarySearch(values, packLong(high, low)) >= 0;
    }

    public static Period getDowntimePeriod() {
        if (downtimeStart == null) {
            return null;
        }
        // Measures from the outage start to now, for example PT2M30S for two and a half minutes.
        return new Period(downtimeStart, new DateTime());
    }

    /**
     * Get the player's device control instance (singleton), chosen by
     * manufacturer, brand and model; falls back to GenericDevice.
     *
     * @param context Application context
     * @return DeviceControl instance for this device
     */
    public static synchronized DeviceControl getDeviceControl(Context context) {
        // The check and the creation run under the class lock, so concurrent first calls build one
        // backend, and the backend keeps the context from the first call.
        if (deviceControl == null) {
            // Branches are tried top to bottom and the first match wins; for example, a model
            // named dscs95 gets EthernetSerialEngine whatever its manufacturer.
            if (DeviceUtils.isDsDevice()) {
                deviceControl = new DsdEngine(context);
            } else if (DeviceUtils.isDscsDevice()) {
                deviceControl = new EthernetSerialEngine(context);
            } else if (Build.BRAND.equalsIgnoreCase("Hisense") &&
                    (Build.MODEL.startsWith("DM") || Build.MODEL.equalsIgnoreCase("VIDAA_TV"))) {
                // Reached when the brand, not the manufacturer, is Hisense and the model starts
                // with "DM" (case-sensitive) or equals VIDAA_TV ignoring case.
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
                // Used for any device that no earlier branch matched.
                deviceControl = new GenericDevice(context);
            }
        }
        return deviceControl;
    }

    public static void logInfo(String message) {
        // A null message throws NullPointerException with the text "msg" before anything is
        // logged.
        checkNotNull("msg", message);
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

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as connected here.
            return info != null && info.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            // A null service or manager is treated as connected, the opposite of isWifiConnected's
            // fallback.
            return true;
        }
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("TPV");
    }

    /**
     * True on displays whose control channel switches the panel's own input source (Sharp), so
     * video-in is shown by switching inputs (VideoInWidget) rather than through the TV input
     * framework.
     */
    public static boolean isSharpDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Sharp");
    }

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Only the active network is checked, so wifi that is up but not the active network
            // reads as false.
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Only the first failed check sets downtimeStart and records "start". While up, an "end" event
     * is recorded on every call, with the outage length if one was tracked; that ends the tracking.
     */
    public static void logNetworkState(Context context) {
        // Example: a failed check sets the start and later failed checks add nothing; an up check
        // 150 seconds later records "Network up after PT2M30S" and clears the start.
        if (isNetworkConnected(context)) {
            if (downtimeStart == null) {
                XmdsReporter.recordEvent(context, "Network Cycle", "end", null, "Network up");
            } else {
                XmdsReporter.recordEvent(context, "Network Cycle", "end", null, "Network up after " + getDowntimePeriod());
                downtimeStart = null;
            }
        } else if (downtimeStart == null) {
            downtimeStart = new DateTime();
            XmdsReporter.recordEvent(context, "Network Cycle", "start", null, "Network down");
        }
    }

    public static void loadScaleRotateReflection() throws ClassNotFoundException, NoSuchMethodException {
        // A lookup that failed partway can leave some fields set, so the all-three check makes the
        // next call redo every lookup.
        if (scaleRotateCtor != null && setRotationMethod != null && buildMethod != null) {
            return;
        }
        // Throws ClassNotFoundException when the media3 effect library is not present at run time.
        Class<?> builderClass = Class.forName("androidx.media3.effect.ScaleAndRotateTransformation$Builder");
        scaleRotateCtor = builderClass.getConstructor();
        // Float.TYPE matches a primitive float parameter, not java.lang.Float.
        setRotationMethod = builderClass.getMethod("setRotationDegrees", Float.TYPE);
        buildMethod = builderClass.getMethod("build");
    }

    public static void logWarn(String message) {
        checkNotNull("msg", message);
        // Uses the same null check as logInfo.
        Log.w("a", message);
    }

    public static void logWarning(String message, Throwable e) {
        checkNotNull("msg", message);
        Log.w("a", message, e);
    }
}
