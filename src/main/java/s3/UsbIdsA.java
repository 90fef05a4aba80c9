package s3;

import app.device.DeviceUtils;

/**
 * USB serial adapters the player can drive: FTDI (vendor 0x0403).
 * Each entry is the vendor id in the high 32 bits and the product id in the low 32 bits, in
 * ascending order for DeviceUtils.containsPacked.
 * The lists are not in this project; these are the adapters' published USB ids.
 */
public abstract class UsbIdsA {
    public static final long[] ids = {
            DeviceUtils.packLong(0x0403, 0x6001),
            DeviceUtils.packLong(0x0403, 0x6010),
            DeviceUtils.packLong(0x0403, 0x6011),
            DeviceUtils.packLong(0x0403, 0x6014),
            DeviceUtils.packLong(0x0403, 0x6015)
    };
}
