/*
 * Logs whether a newly attached USB device counts as supported, with no other side effect. A
 * device is supported if its vendor and product IDs match an entry in any of the four packed ID
 * tables, checked through DeviceUtils.containsPacked. Failing that, it is supported if any of its
 * interfaces reports the CDC data class. Other broadcast actions are ignored, and a missing device
 * extra is logged.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.device.DeviceUtils;

import s3.UsbIdsA;
import s3.UsbIdsB;
import s3.UsbIdsC;
import s3.UsbIdsD;

import uk.org.galrivio.log.Log2;

/**
 * Handles USB Device attach and logs whether the attached device is supported.
 */
public class UsbDeviceAttachedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                int vendorId = device.getVendorId();
                // The product ID is what the tables are searched with and what the log messages
                // call deviceId.
                int deviceId = device.getProductId();
                // Check if it is supported.
                if (DeviceUtils.containsPacked(UsbIdsC.ids, vendorId, deviceId)
                        || DeviceUtils.containsPacked(UsbIdsB.ids, vendorId, deviceId)
                        || DeviceUtils.containsPacked(UsbIdsD.ids, vendorId, deviceId)
                        || DeviceUtils.containsPacked(UsbIdsA.ids, vendorId, deviceId)) {
                    // It is supported.
                    Log2.setTag("UsbDeviceAttachedReceiver").debug("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), deviceId, device.getDeviceName());
                } else {
                    // Iterate through interfaces, look for the CDC data class, if found, supported.
                    boolean isCdcData = false;
                    // Interfaces are checked only when no table matched. The loop stops at the
                    // first CDC data interface, and a device with no interfaces counts as
                    // unsupported.
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            isCdcData = true;
                            break;
                        }
                    }

                    // Both the supported and the unsupported branch only log; the vendor and
                    // product IDs appear in either message, and the device name appears only when
                    // the device is supported.
                    if (isCdcData) {
                        // It is supported.
                        Log2.setTag("UsbDeviceAttachedReceiver").debug("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s", device.getVendorId(), deviceId, device.getDeviceName());
                    } else {
                        // Log
                        Log2.setTag("UsbDeviceAttachedReceiver").debug("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s", device.getVendorId(), deviceId);
                    }
                }
            } else {
                Log2.setTag("UsbDeviceAttachedReceiver").debug("onReceive: No USB Device");
            }
        }
    }
}
