// Stand-in for a device management API's HDMI data model: connection, display power and audio mute.
package com.amazon.ads.ema.api.model;

public class HdmiData {
    public static class Power {
        public boolean displayOn;
    }

    public static class Audio {
        public boolean muted;
    }

    public boolean connected;
    public Power power;
    public Audio audio;
}
