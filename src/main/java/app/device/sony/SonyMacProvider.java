package app.device.sony;

import android.content.Context;
import android.os.Looper;

import com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;

import app.core.TypedPredicate;
import app.device.DeviceUtils;
import app.device.GenericDevice;
import app.device.LoopbackSocketClient;

import uk.org.galrivio.log.Log2;

/**
 * Device control for Sony panels: the serial number is the panel's Ethernet MAC address, read
 * with the Simple IP control request "*SEMADR" on the loopback address, port 20060.
 */
public final class SonyMacProvider extends GenericDevice {
    private static final String TAG = "Sony";

    public final LoopbackSocketClient client = new LoopbackSocketClient(20060);
    /** The serial cached after the first successful read. */
    public volatile String serialNumber;

    public SonyMacProvider(Context context) {
        super(context);
    }

    /**
     * The read needs the network, so on the main thread this returns the cached value, which may
     * be null. When the panel gives no address the generic serial is used.
     */
    @Override
    public String getSerialNumber() {
        if (Strings.isNullOrEmpty(serialNumber) && !Looper.getMainLooper().isCurrentThread()) {
            String mac = readMacAddress("eth0");
            if (mac == null) {
                Log2.setTag(TAG).warn("getSerialNumber: no address from the panel, falling back");
                mac = super.getSerialNumber();
            }
            serialNumber = mac;
        }
        return serialNumber;
    }

    /**
     * The serial arrives only off the main thread.
     */
    @Override
    public boolean hasExternalPowerControl() {
        return true;
    }

    /**
     * Asks the panel for the MAC address of the interface and returns it as six colon-separated
     * pairs of hex digits, or null when no reply frame carries a usable address.
     */
    public String readMacAddress(String networkInterface) {
        StringBuilder name = new StringBuilder(networkInterface.substring(0, Math.min(networkInterface.length(), 16)));
        while (name.length() < 16) {
            name.append('#');
        }
        byte[] reply = client.send(DeviceUtils.buildHeader('E', "MADR", name.toString()), new TypedPredicate(4));
        String text = new String(reply, StandardCharsets.US_ASCII);
        // Replies are 24-character frames: "*SAMADR", then 12 hex digits, padding and a newline.
        for (int offset = 0; offset + 19 <= text.length(); offset += 24) {
            if (!text.startsWith("*SAMADR", offset)) {
                continue;
            }
            String hex = text.substring(offset + 7, offset + 19);
            if (!hex.matches("[0-9A-Fa-f]{12}") || hex.matches("[Ff]{12}")) {
                continue;
            }
            StringBuilder mac = new StringBuilder(17);
            for (int i = 0; i < 12; i += 2) {
                if (mac.length() > 0) {
                    mac.append(':');
                }
                mac.append(hex, i, i + 2);
            }
            Log2.setTag(TAG).info("readMacAddress: %s = %s", networkInterface, mac);
            return mac.toString();
        }
        return null;
    }
}
