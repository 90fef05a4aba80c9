// Stand-in for a device management API's HDMI status model: result code and HDMI data.
package com.amazon.ads.ema.api.model;

public class HdmiStatus {
    public int code;
    public HdmiData data;
}
