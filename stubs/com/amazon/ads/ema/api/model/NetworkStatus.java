// Stand-in for a device management API's network status model: result code and the Wi-Fi interface's addresses.
package com.amazon.ads.ema.api.model;

public class NetworkStatus {
    public static class Wifi {
        public String macAddress;
        public String ipAddress;
    }

    public static class Data {
        public Wifi wifi;
    }

    public int code;
    public Data data;
}
