package s3;

import app.device.DeviceUtils;

/**
 * USB serial adapters the player can drive: Prolific PL2303 (vendor 0x067B).
 * Each entry is the vendor id in the high 32 bits and the product id in the low 32 bits, in
 * ascending order for DeviceUtils.containsPacked.
 * The lists are not in this project; these are the adapters' published USB ids.
 */
public abstract class UsbIdsC {
    public static final long[] ids = {
            DeviceUtils.packLong(0x067B, 0x2303),
            DeviceUtils.packLong(0x067B, 0x23A3),
            DeviceUtils.packLong(0x067B, 0x23B3),
            DeviceUtils.packLong(0x067B, 0x23C3),
            DeviceUtils.packLong(0x067B, 0x23D3),
            DeviceUtils.packLong(0x067B, 0x23E3),
            DeviceUtils.packLong(0x067B, 0x23F3)
    };
}
