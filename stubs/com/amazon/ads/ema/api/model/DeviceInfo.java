// Stand-in for a device management API's device information model: result code and serial number.
package com.amazon.ads.ema.api.model;

public class DeviceInfo {
    public static class Data {
        /** Device serial number. */
        public String dsn;
    }

    public int code;
    public Data data;
}
