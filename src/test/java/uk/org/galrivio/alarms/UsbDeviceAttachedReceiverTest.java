/*
 * Builds UsbDevice objects with one configuration and one interface and broadcasts each one to
 * UsbDeviceAttachedReceiver as ACTION_USB_DEVICE_ATTACHED. It then reads back the last message the
 * receiver logged under its own tag. The receiver's Log2 output is routed to logcat through a
 * LogcatLogger before attach is called, and ShadowLog records what it writes there. A known vendor
 * and product pair and an unknown device with a CDC data interface count as supported, while an
 * unknown device with a HID interface does not.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogcatLogger;
import uk.org.galrivio.log.Logger2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbDeviceAttachedReceiverTest {

    /**
     * Returns only the receiver's most recent log line. ShadowLog is cleared first so a message
     * from an earlier attach cannot be read instead. It throws an index error if the receiver
     * logged nothing under its tag.
     */
    private static String attach(int vendorId, int productId, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "i", interfaceClass, 0, 0)});
        // The path and the string fields stay fixed, so vendor id, product id and interface class
        // are the only inputs that vary between calls.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/007", vendorId, productId, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
        ShadowLog.clear();
        new UsbDeviceAttachedReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UsbDeviceAttachedReceiver");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void knownAdaptersAndCdcDataDevicesAreSupported() {
        // Routes Log2 output to logcat, where ShadowLog records it for attach to read.
        Log2.loggers = new Logger2[]{new LogcatLogger()};
        // an FTDI serial adapter, logged with its product id
        String ftdi = attach(0x0403, 0x6001, UsbConstants.USB_CLASS_VENDOR_SPEC);
        // The message is passed as the assertion text so a failure shows what was logged. The
        // product id is matched in decimal: 0x6001 concatenates as 24577.
        assertTrue(ftdi, ftdi.contains("Supported") && ftdi.contains("deviceId = " + 0x6001));
        // The same unknown ids pass or fail on the interface class alone.
        assertTrue(attach(0x1234, 0x0001, UsbConstants.USB_CLASS_CDC_DATA).contains("Supported"));
        assertTrue(attach(0x1234, 0x0001, UsbConstants.USB_CLASS_HID).contains("Unsupported"));
    }
}
