/*
 * Collects a device status snapshot on demand and turns it into JSON. getReport returns the last
 * snapshot while it is under 10 seconds old. Otherwise it builds a new one from Runtime,
 * ActivityManager, StatFs, TelephonyManager, the shared DeviceControl and CodecReports, and caches
 * it in two volatile statics. Partial failures are sent to XmdsReporter and leave fields unset,
 * while a failure in the main steps gives an uncached empty report. toJson writes the fields, the
 * static screen size and GeoManager's last accepted location.
 */
package app.device;

import app.core.GeoManager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import app.codec.CodecReport;
import report.ErrorReport;

import media.CodecReports;


import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * Device status report: memory, storage, device identity, display, backlight,
 * CPU temperature and usage, location and media capabilities.
 * Cached for 10 seconds to reduce overhead.
 */
public final class MemoryReport {
    public static volatile MemoryReport cachedReport;
    /**
     * Zero means no report yet; it is set together with cachedReport, only after a completed
     * build.
     */
    public static volatile long cacheTime = 0L;
    private static final long CACHE_TTL = 10000L; // 10 seconds
    public long maxHeap = 0L;
    public long totalHeap = 0L;
    public String deviceName;
    /**
     * These two are static and are not set in this class; toJson writes whatever values they hold.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public long availableSpace = 0L;
    public long totalSpace = 0L;
    public double storagePercentFree = 0.0d;
    public String packageName;
    public String applicationName;
    public String lanIpAddress;
    public String inputSource;
    /**
     * Overwritten by DeviceControl.getMaxLevel on a successful build, so 100 remains only in the
     * fallback empty report.
     */
    public int backlight = 100;
    public long totalMemory = 0L;
    public long availableMemory = 0L;
    public long memoryThreshold = 0L;
    public double memoryPercentFree = 0.0d;
    public boolean lowMemory = false;
    public Double cpuTemperature;
    public Double cpuUsage;
    public CodecReport mediaCapabilities;

    public static MemoryReport getReport(Context context) {
        MemoryReport now = cachedReport;
        // Example: for a report built at time T, a call at T+9999 ms gets the same object and a
        // call at T+10000 ms rebuilds.
        if (now != null && System.currentTimeMillis() - cacheTime < CACHE_TTL) {
            return now;
        }
        try {
            MemoryReport r = new MemoryReport();
            Runtime rt = Runtime.getRuntime();
            // Heap sizes are in MiB, so 268435456 bytes becomes 256; toJson does not write them.
            r.maxHeap = rt.maxMemory() / 1048576L;
            r.totalHeap = rt.totalMemory() / 1048576L;
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            r.availableMemory = mi.availMem;
            r.totalMemory = mi.totalMem;
            r.memoryThreshold = mi.threshold;
            r.lowMemory = mi.lowMemory;
            if (r.totalMemory > 0L) {
                // Rounded to a whole percent kept as a double: 1.5 GiB free of 4 GiB gives 37.5,
                // stored as 38.0. A zero total leaves 0.0.
                r.memoryPercentFree = Math.round((double) r.availableMemory / (double) r.totalMemory * 100.0d);
            }
            // Free and total space are measured on the custom library path when one is set,
            // otherwise on the app's internal files directory; a StatFs failure goes to the outer
            // catch.
            String path = PlayerSettings.customFileLocation ? PlayerSettings.libraryPath : context.getFilesDir().getPath();
            r.availableSpace = new StatFs(path).getAvailableBytes();
            String path2 = PlayerSettings.customFileLocation ? PlayerSettings.libraryPath : context.getFilesDir().getPath();
            r.totalSpace = new StatFs(path2).getTotalBytes();
            r.storagePercentFree = Math.round((double) r.availableSpace / (double) r.totalSpace * 100.0d);
            // Stays empty when reading the identifier is not permitted; other exceptions here fall
            // through to the outer catch.
            String imei = "";
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            } catch (SecurityException ignored) {
            }
            r.deviceName = imei;
            // These fields take the DeviceControl values as named there: getIpAddress,
            // getInputSource and getMaxLevel.
            r.lanIpAddress = DeviceUtils.getDeviceControl(context).getIpAddress();
            r.packageName = XmdsClient.getPackageName(context);
            r.applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            r.inputSource = DeviceUtils.getDeviceControl(context).getInputSource();
            r.backlight = DeviceUtils.getDeviceControl(context).getMaxLevel();
            try {
                // cpuTemperature takes getTemperature() and cpuUsage takes getAmbientTemperature(). A
                // failure is reported and leaves the unset field null, so toJson omits it.
                r.cpuTemperature = DeviceUtils.getDeviceControl(context).getTemperature();
                r.cpuUsage = DeviceUtils.getDeviceControl(context).getAmbientTemperature();
            } catch (Exception e) {
                XmdsReporter.submit(new ErrorReport(context, 2, "Memory Report - cpu", e.getMessage()), true);
            }
            try {
                r.mediaCapabilities = CodecReports.get(context);
            } catch (Exception e) {
                XmdsReporter.submit(new ErrorReport(context, 2, "Memory Report - mediaCapabilities", e.getMessage()), true);
            }
            // Only a completed build is cached, so after the fallback below the next call tries
            // again.
            cachedReport = r;
            cacheTime = System.currentTimeMillis();
            return r;
        } catch (Exception e) {
            XmdsReporter.submit(new ErrorReport(context, 1, "Memory Report - getFullReport", e.getMessage()), true);
            // A fresh empty report: numbers are zero, strings and optional fields are null, and
            // backlight is 100.
            return new MemoryReport();
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("availableSpace", this.availableSpace);
        j.put("totalSpace", this.totalSpace);
        // org.json's put removes the key for a null value, so unset strings are left out of the
        // output rather than written as null.
        j.put("packageName", this.packageName);
        j.put("applicationName", this.applicationName);
        j.put("deviceName", this.deviceName);
        j.put("width", screenWidth);
        j.put("height", screenHeight);
        j.put("lanIpAddress", this.lanIpAddress);
        j.put("inputSource", this.inputSource);
        j.put("backlight", this.backlight);
        j.put("totalMemory", this.totalMemory);
        j.put("availableMemory", this.availableMemory);
        j.put("memoryThreshold", this.memoryThreshold);
        j.put("memoryPercentFree", this.memoryPercentFree);
        j.put("lowMemory", this.lowMemory);
        if (this.cpuTemperature != null) {
            j.put("cpuTemperature", this.cpuTemperature);
        }
        if (this.cpuUsage != null) {
            j.put("cpuUsage", this.cpuUsage);
        }
        // Location is added only while GeoManager reports a fix, and it is read directly from
        // lastAcceptedLocation.
        if (GeoManager.hasFix) {
            j.put("latitude", GeoManager.lastAcceptedLocation.getLatitude());
            j.put("longitude", GeoManager.lastAcceptedLocation.getLongitude());
        }
        if (this.mediaCapabilities != null) {
            // A failure while converting the capabilities drops only that key and keeps the rest
            // of the object.
            try {
                j.put("mediaCapabilities", this.mediaCapabilities.toJson());
            } catch (Exception ignored) {
            }
        }
        return j;
    }
}
