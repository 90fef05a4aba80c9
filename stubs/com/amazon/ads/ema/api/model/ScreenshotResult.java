// Stand-in for a device management API's screenshot model: result code and image bytes.
package com.amazon.ads.ema.api.model;

public class ScreenshotResult {
    public static class Data {
        public byte[] imageData;
    }

    public int code;
    public Data data;
}
