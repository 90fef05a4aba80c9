/*
 * Puts device control for generic Android hardware behind the DeviceControl interface. Each
 * operation first uses the DeviceAdmin device-policy route when the app is a device admin, and
 * otherwise falls back to shell commands, sysfs files, system properties or platform services.
 * Lookups such as display size, MAC address and serial number try a fixed series of sources and
 * stop at the first usable value. The thermal zone path is found once, then cached in a static
 * field that all instances share. Most picture, power-timer and orientation setters only log a
 * warning.
 */
package app.device;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.suatv.r413.local.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import media.CodecReports;
import shell.ShellCommand;
import shell.RootShell;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.device.PowerTimer;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;
import util.converter.AbstractConverter;
import amazon.display.control.AmazonDisplayController;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

// Device control for generic Android hardware, using shell commands and DeviceAdmin where available.
public class GenericDevice implements DeviceControl {
    private static final String TAG = "GenericDevice";

    static {
        Pattern.compile("^[A-Za-z0-9._:-]+$");
    }

    public final Context context;

    /**
     * getDisplaySize queries these properties in this order, and the first one whose getprop
     * output has a non-blank line wins.
     */
    public static final String[] DISPLAY_SIZE_PROPS = {
            "vendor.display-size", "sys.display-size", "persist.sys.display-size", "ubootenv.var.outputmode" };

    /**
     * These files are read only after every property in DISPLAY_SIZE_PROPS has given no value.
     */
    public static final String[] DISPLAY_MODE_PATHS = {
            "/sys/class/display/mode",
            "/sys/class/graphics/fb0/mode" };

    // Cached thermal zone file; empty when none was found
    public static volatile String thermalPath = null;

    public GenericDevice(Context c) { context = c; }

    @Override
    public boolean hasExternalDisplayControl() {
        // The three capability checks depend only on whether this object is an
        // AmazonDisplayController subclass; hasShellControl returns the opposite of the other two.
        return this instanceof AmazonDisplayController;
    }

    @Override
    public String getInputSource() {
        return null;
    }

    @Override
    public boolean hasShellControl() {
        return this instanceof AmazonDisplayController == false;
    }

    @Override
    public boolean hasExternalPowerControl() {
        return this instanceof AmazonDisplayController;
    }

    @Override
    public int getDeviceClass() {
        return 3;
    }

    @Override
    public int getMaxLevel() {
        return 100;
    }

    @Override
    public void setScreenInputSource(String input) {
        // Only "hdmi1" is handled, in any letter case; the CEC write goes through
        // DeviceAdmin.runShell and its result is not checked.
        if (input.equalsIgnoreCase("hdmi1"))
            DeviceAdmin.runShell(context, "echo 0x2F 0x82 0x10 0x00 > /sys/class/cec/cmd") ;
        else
            Log2.setTag(TAG).warning("screenInputSource: %s not supported", input);
    }

    @Override
    public void setMute(boolean mute) {
        // This setter and the picture, power-timer and orientation setters below only log; none of
        // them changes the device.
        Log2.setTag(TAG).warning("setMute: not supported");
    }

    @Override public void setGammaMode(int gammaMode) {
        Log2.setTag(TAG).warning("setGammaMode: not supported");
    }

    @Override public void setDynamicContrast(int level) {
        Log2.setTag(TAG).warning("setDynamicContrast: not supported");
    }

    @Override public void setSaturation(int level) {
        Log2.setTag(TAG).warning("setSaturation: not supported");
    }

    @Override public void setContrast(int level) {
        Log2.setTag(TAG).warning("setContrast: not supported");
    }

    @Override public void setColourTemperature(int level) {
        Log2.setTag(TAG).warning("setColourTemperature: not supported");
    }

    @Override public void setBrightness(int level) {
        Log2.setTag(TAG).warning("setBrightness: not supported");
    }

    @Override public void setBacklight(int level) {
        Log2.setTag(TAG).warning("setBacklight: not supported");
    }

    @Override public void setDeviceOrientation(int orientation, boolean lockActivity) {
        Log2.setTag(TAG).debug("setDeviceOrientation: not supported on this device, %s", orientation);
    }

    @Override public void setPowerTimers(List<PowerTimer> timers) {
        Log2.setTag(TAG).warning("setPowerTimers: not supported");
    }

    @Override
    public String getDisplaySize() {
        for (String prop : DISPLAY_SIZE_PROPS) {
            String value = null;
            try {
                // Only the first non-blank output line is used, trimmed, and any failure running
                // getprop is swallowed, so the loop moves on to the next property.
                Iterator iterator = DeviceAdmin.runShell(context, "getprop " + prop).output.iterator();
                while (iterator.hasNext()) {
                    String line = (String) iterator.next();
                    if (line != null && !line.trim().isEmpty()) {
                        value = line.trim();
                        break;
                    }
                }
            } catch (Exception ignored) {}
            if (!Strings.isNullOrEmpty(value)) {
                return value;
            }
        }
        // Sysfs mode files are the fallback; readFileTrimmed returns null for a missing file,
        // which is skipped.
        for (String path : DISPLAY_MODE_PATHS) {
            String value = readFileTrimmed(path);
            if (!Strings.isNullOrEmpty(value)) {
                return value;
            }
        }
        // Reached only when every property and file gave nothing.
        return null;
    }

    @Override
    public Double getTemperature() {
        // Null here means no scan has run yet, and an empty string means a scan ran and found
        // nothing, so the thermal directory is scanned at most once per process.
        String path = thermalPath;
        if (path == null) {
            path = "";
            // Zones 0 to 31 are probed, and a zone counts only if its temp file parses to a
            // plausible reading through readTemperature.
            for (int i = 0; i < 32; i++) {
                String zone = "/sys/class/thermal/thermal_zone" + i;
                if (new File(zone + "/temp").exists() && readTemperature(zone + "/temp") != null) {
                    String type = readFileTrimmed(zone + "/type");
                    if (type != null) {
                        String lowerType = type.toLowerCase();
                        // Prefer a zone that reports the CPU / SoC
                        if (lowerType.contains("cpu") || lowerType.contains("soc") || lowerType.contains("tsens")) {
                            path = zone + "/temp";
                            // A CPU, SoC or tsens zone ends the scan at once; otherwise the loop
                            // keeps looking for one and keeps the first readable zone as the
                            // fallback.
                            break;
                        }
                    }
                    // Otherwise fall back to the first readable zone
                    if (path.isEmpty()) {
                        path = zone + "/temp";
                    }
                }
            }
            // The result is cached even when empty, so later calls skip the scan and return null.
            thermalPath = path;
        }
        if (path.isEmpty()) {
            return null;
        }
        return readTemperature(path);
    }

    @Override
    public String getIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in enumeration order; IPv6 addresses are
            // skipped, and "" is returned if none is found or enumeration throws.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    @Override
    public String getMacAddress() {
        String address = "";

        // The device-policy Wi-Fi MAC is tried only for a device admin; otherwise address stays ""
        // and counts as a placeholder.
        if (DeviceAdmin.isDeviceAdmin(context)) {
            address = DeviceAdmin.getDpm(context)
                    .getWifiMacAddress(DeviceAdmin.getComponentName(context));
        }

        if (!isPlaceholderMac(address)) {
            return address;
        }

        // The sources are tried in order: policy Wi-Fi MAC, wlan0 interface, WifiManager, eth0
        // interface, then the eth0 and wlan0 sysfs files; the first that isPlaceholderMac rejects
        // is returned.
        address = getInterfaceMac(
                "wlan0");
        if (!isPlaceholderMac(address)) {
            return address;
        }

        try {
            // A failure here, such as a missing service, is logged and reset to "" so the chain
            // continues.
            address = ((android.net.wifi.WifiManager)
                    context.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            Log2.setTag(TAG).debug("getWifiMacAddress: e = %s", e.getMessage());
            address = "";
        }
        if (!isPlaceholderMac(address)) {
            return address;
        }

        address = getInterfaceMac(
                "eth0");
        if (!isPlaceholderMac(address)) {
            return address;
        }

        try {
            // The first 17 characters form one colon-separated MAC, for example
            // "aa:bb:cc:dd:ee:ff", and drop the trailing newline; a shorter file throws and gives
            // "".
            address = Files.toString(
                    new File("/sys/class/net/eth0/address"), Charsets.UTF_8)
                    .substring(0, 17);
        } catch (Exception e) {
            Log2.setTag(TAG).debug("getEthernetMacAddressFromFile: e = %s", e.getMessage());
            address = "";
        }
        if (!isPlaceholderMac(address)) {
            return address;
        }
        try {
            address = Files.toString(
                    new File("/sys/class/net/wlan0/address"), Charsets.UTF_8)
                    .substring(0, 17);
        } catch (Exception e) {
            Log2.setTag(TAG).debug("getWifiMacAddressFromFile: e = %s", e.getMessage());
            address = "";
        }
        // The wlan0 file result is returned unchecked, so the caller may still receive a
        // placeholder or "".
        return address;
    }

    @Override
    public void installPackage(File packageFile, boolean allowDowngrade) throws RemoteException, IOException {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            // The device-admin path installs through a PackageInstaller session; the other path
            // runs pm or adb in a shell.
            InputStream in = new FileInputStream(packageFile);

            final String packageName = context.getPackageName();
            final PackageManager pm = context.getPackageManager();
            final PackageInstaller packageInstaller = pm.getPackageInstaller();
            final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);

            if (allowDowngrade) {
                try {
                    // The downgrade setter is looked up by reflection, so when it is missing or
                    // refused, only a debug line is logged and the install goes ahead.
                    PackageInstaller.SessionParams.class
                            .getMethod("setRequestDowngrade", boolean.class)
                            .invoke(params, true);
                } catch (Throwable e) {
                    Log2.setTag(TAG).debug("installPackage: setRequestDowngrade unavailable: %s", e.getMessage());
                }
            }

            // The session id also serves as the PendingIntent request code below, so each session
            // gets its own PendingIntent.
            final int sessionId = packageInstaller.createSession(params);
            final PackageInstaller.Session session = packageInstaller.openSession(sessionId);

            // Stream APK bytes into a session
            OutputStream out = session.openWrite("COSU", 0, -1);
            // The file is copied in 64 KiB chunks; fsync runs before the streams close so the
            // session holds all bytes before commit.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            session.fsync(out);
            in.close();
            out.close();

            String action = "uk.org.galrivio.player.INSTALL_COMPLETE";
            // Create a PendingIntent and use it to generate the IntentSender
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());

            // FLAG_MUTABLE lets the installer add its status extras to the broadcast, and
            // FLAG_UPDATE_CURRENT replaces an earlier intent with the same request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the result arrives later as the INSTALL_COMPLETE broadcast
            // to this package.
            session.commit(pendingIntent.getIntentSender());
        } else {
            // A resource flag marks builds that run with the system uid, which can run pm through
            // plain sh.
            boolean isSystem = context.getResources().getBoolean(R.bool.is_system_uid);

            if (!isSystem && !RootShell.checkAvailable(RootShell.run("su", RootShell.testCommands), true)) {
                // sneakyThrow raises a checked Exception that this method does not declare.
                throw sneakyThrow(new Exception("Not a system application and SuperUser Mode not enabled, cannot continue."));
            } else {
                List<String> commands = new ArrayList<>();

                // Set Chmod
                commands.add("chmod 644 " + packageFile.getAbsolutePath());

                // Build the command
                if (PlayerSettings.installWithAdb) {
                    // The chmod makes the file readable by the installer process; -r and -d are
                    // always passed, so allowDowngrade has no effect on this path, and without the
                    // library prefix the command starts with a space.
                    commands.add((PlayerSettings.installWithLoadedLinkLibraries
                            ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "")
                            + " adb install "
                            + "-r -d "
                            + packageFile.getAbsolutePath());
                } else {
                    commands.add((PlayerSettings.installWithLoadedLinkLibraries
                            ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "")
                            + " pm install "
                            + "-r -d "
                            + packageFile.getAbsolutePath());
                }

                // Run the command - depending on the UID
                List<String> output;
                // The system uid uses sh; otherwise su is used, which was confirmed available
                // above.
                if (isSystem) {
                    output = RootShell.run("sh", commands.toArray(new String[commands.size()]));
                } else {
                    output = RootShell.run("su", commands.toArray(new String[commands.size()]));
                }

                // Output is logged line by line only; the install result is not parsed, so a
                // failed install raises no exception here.
                if (output != null && output.size() > 0) {
                    Log2.setTag(TAG).debug("Install command output: ");
                    for (String d : output) {
                        Log2.setTag(TAG).debug(d);
                    }
                }
            }
        }
    }

    @Override
    public boolean supportsConcurrentHeavyDecode() {
        try {
            // Any failure building or reading codec reports is treated as no support.
            return CodecReports.get(context).supportsConcurrent4k();
        } catch (Exception e) {
            Log2.setTag(TAG).debug("supportsConcurrentHeavyDecode: %s", e.getMessage());
            return false;
        }
    }

    public final boolean supportsPooledHeavyDecode() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // The threshold is 2 GiB, 2147483648 bytes; a device reporting 3000 MB logs
            // "totalMem=3000MB, true", and one reporting 1900 MB gets false.
            boolean ok = mi.totalMem >= 2L * 1024 * 1024 * 1024;
            Log2.setTag(TAG).debug("supportsPooledHeavyDecode: totalMem=%dMB, %s",
                    mi.totalMem / (1024 * 1024), ok);
            return ok;
        } catch (Exception e) {
            Log2.setTag(TAG).debug("supportsPooledHeavyDecode: %s", e.getMessage());
            return false;
        }
    }

    @Override
    public void setAutoStart() {
        // No auto start on this device
        Log2.setTag(TAG).debug("setAutoStart: not supported on this device");
    }

    @Override
    public void reboot() {
        // Device admins reboot through the policy API; otherwise a plain "reboot" shell command is
        // tried.
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.reboot(context);
        } else {
            DeviceAdmin.runShell(context, "reboot");
        }
    }

    @Override
    public void screenOff() {
        // This enters standby
        DeviceAdmin.runShell(context, "echo 0x40 0x36 > /sys/class/cec/cmd");
        // Two CEC writes are issued in sequence, with the same second byte and different first
        // bytes; neither result is checked.
        DeviceAdmin.runShell(context, "echo 0xF0 0x36 > /sys/class/cec/cmd");
    }

    @Override
    public void screenOn() {
        // This wakes from standby
        DeviceAdmin.runShell(context, "echo 0x40 0x04 > /sys/class/cec/cmd");
        // Mirrors screenOff with a different command byte.
        DeviceAdmin.runShell(context, "echo 0xF0 0x04 > /sys/class/cec/cmd");
    }

    public final void launchPlayer() {
        final String PACKAGE_NAME = context.getPackageName();
        final String ACTIVITY_NAME = "uk.org.galrivio.player.Player";
        try {
            Intent i = new Intent();
            i.setClassName(PACKAGE_NAME, ACTIVITY_NAME);

            // NEW_TASK is required to start an activity from a non-activity context, and
            // CLEAR_TASK then clears any existing player task before launch.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Log2.setTag(TAG).error("launchPlayer: unable to launch activity, e = %s", e.getMessage());
        }
    }

    public static boolean isPlaceholderMac(String mac) {
        // Null or empty, or an exact, case-sensitive match to any of the four fixed strings,
        // counts as no real MAC.
        return  Strings.isNullOrEmpty(mac)
                || mac.equals("00:00:00:00:00:00")
                || mac.equals("02:00:00:00:00:00")
                || mac.equals("00:90:4c:11:22:33")
                || mac.equals("00:15:18:01:81:31");
    }

    public static String getInterfaceMac(String interfaceName) {
        try {
            // An unknown interface gives "".
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            if (nif == null) return "";
            // If getHardwareAddress returns null, the loop throws, and the catch turns that into
            // "".
            byte[] mac = nif.getHardwareAddress();
            StringBuilder sb = new StringBuilder(18);
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // Each byte becomes two lowercase hex digits, so bytes 0x0A and 0xFF give "0a:ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log2.setTag(TAG).debug("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is read by reflection; any failure is logged and gives null.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            String value = (String) cls.getMethod("get", String.class).invoke(null, key);
            // Empty values become null and the rest are trimmed, so callers only need a null
            // check.
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }
            return value.trim();
        } catch (Exception e) {
            Log2.setTag(TAG).debug("getSystemProperty: %s unavailable: %s", key, e.getMessage());
            return null;
        }
    }

    public static String getSerialFromProps() {
        // ro.boot.serialno is consulted only when ro.serialno is missing.
        String serialNo = getSystemProperty("ro.serialno");
        if (Strings.isNullOrEmpty(serialNo)) {
            serialNo = getSystemProperty("ro.boot.serialno");
        }
        // A value of "unknown", in any letter case, is treated as no serial.
        return serialNo != null && serialNo.equalsIgnoreCase("unknown") ? null : serialNo;
    }

    public static String readFileTrimmed(String path) {
        try {
            // A missing or unreadable file yields null rather than an exception.
            return Files.toString(new File(path), Charsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static Double readTemperature(String path) {
        String value = readFileTrimmed(path);
        if (!Strings.isNullOrEmpty(value)) {
            try {
                double temperature = Double.parseDouble(value.trim());
                // Large values are reported in millidegrees
                if (Math.abs(temperature) > 1000.0) {
                    // For example, "45000" parses to 45000.0 and becomes 45.0 degrees, while "45"
                    // stays 45.0.
                    temperature /= 1000.0;
                }
                // Ignore readings outside a plausible range
                if (!(temperature < -40.0) && !(temperature > 150.0)) {
                    // Readings from -40 to 150 inclusive are kept, so "200" gives null; so does a
                    // parse failure.
                    return temperature;
                }
            } catch (NumberFormatException ignored) {}
        }
        return null;
    }

    @Override
    public String getSerialNumber() {
        // The MAC is the first choice of identifier; getMacAddress can still return a placeholder,
        // so the result is checked again here.
        String gdid = getMacAddress();
        if (isPlaceholderMac(gdid)) {
            gdid = getSerialFromProps();
        }

        if (Strings.isNullOrEmpty(gdid)) {
            // This is the last fallback, used when neither a real MAC nor a serial property
            // exists.
            gdid = AbstractConverter.getDeviceId(context);
        }
        Log2.setTag(TAG).info("getSerialNumber: Generic Device = %s", gdid);
        return gdid;
    }

    @Override
    public void setTimeZone(String zoneId) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            // A device admin sets the zone through the policy API; otherwise AlarmManager is used,
            // which needs the matching permission.
            DeviceAdmin.setTimeZone(context, zoneId);
        } else {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                    .setTimeZone(zoneId);
        }
    }

    public final void setAutoTime(boolean enabled) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setAutoTime(context, enabled);
            return;
        }
        // A failed shell command is logged and not retried.
        if (!DeviceAdmin.runShell(context, "settings put global auto_time " + (enabled ? "1" : "0")).success)
            Log2.setTag(TAG).error("setAutoTime: not available on this device");
    }

    @Override
    public void setTime(LocalDateTime time) {
        if (DeviceAdmin.isDeviceAdmin(context)) {
            DeviceAdmin.setTime(context, time);
            return;
        }
        // The date command is built from the MMddHHmmYY.ss pattern, with a two-digit year and
        // seconds after the dot.
        String cmd = "date " +
                DateTimeFormat.forPattern("MMddHHmmYY.ss").print(time);
        Log2.setTag(TAG).debug("setTime: Running %s", cmd);
        DeviceAdmin.runShell(context, cmd);
    }

    @Override
    public Double getAmbientTemperature() {
        return null;
    }

    @Override
    public void destroy() {
        Log2.setTag(TAG).info("destroy");
    }

    @Override
    public boolean takeScreenshot() {
        // The setting "screencap", in any letter case, captures locally; any other non-empty value
        // is sent as a broadcast action; empty means unsupported.
        if (!Strings.isNullOrEmpty(PlayerSettings.screenShotIntent) &&
                PlayerSettings.screenShotIntent.equalsIgnoreCase("screencap")) {

            // The capture goes to a fixed file name, so each screenshot overwrites the last one.
            String fileLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            // The capture is queued through XmdsReporter, and the no-argument Handler binds to the
            // calling thread's Looper, so this must run on a thread that has one.
            XmdsReporter.submit(new ShellCommand(context, "/system/bin/screencap -p " + fileLocation));
            // Handle the captured file after a 10 second delay
            new Handler().postDelayed(new EventPostTask(fileLocation, 0), 10000);
        } else if (!Strings.isNullOrEmpty(PlayerSettings.screenShotIntent)) {
            // Send a custom intent based on PlayerSettings
            Intent broadcastIntent = new Intent();
            // The setting value is used as the action string as it stands.
            broadcastIntent.setAction(PlayerSettings.screenShotIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Also deliver to manifest receivers of background apps
                broadcastIntent.addFlags(0x01000000);
            }

            context.sendBroadcast(broadcastIntent);
        } else {
            // Not supported!
            return false;
        }
        // True means the request was dispatched, not that an image exists yet.
        return true;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the declared
        // return type only allows the call to follow "throw".
        throw (T) thrown;
    }
}
