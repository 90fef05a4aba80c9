package s3;

import app.device.DeviceUtils;

/**
 * USB serial adapters the player can drive: Silicon Labs CP210x (vendor 0x10C4).
 * Each entry is the vendor id in the high 32 bits and the product id in the low 32 bits, in
 * ascending order for DeviceUtils.containsPacked.
 * The lists are not in this project; these are the adapters' published USB ids.
 */
public abstract class UsbIdsB {
    public static final long[] ids = {
            DeviceUtils.packLong(0x10C4, 0xEA60),
            DeviceUtils.packLong(0x10C4, 0xEA70),
            DeviceUtils.packLong(0x10C4, 0xEA71),
            DeviceUtils.packLong(0x10C4, 0xEA80)
    };
}
