package s3;

import app.device.DeviceUtils;

/**
 * USB serial adapters the player can drive: WCH CH34x (vendor 0x1A86).
 * Each entry is the vendor id in the high 32 bits and the product id in the low 32 bits, in
 * ascending order for DeviceUtils.containsPacked.
 * The lists are not in this project; these are the adapters' published USB ids.
 */
public abstract class UsbIdsD {
    public static final long[] ids = {
            DeviceUtils.packLong(0x1A86, 0x5523),
            DeviceUtils.packLong(0x1A86, 0x7523)
    };
}
