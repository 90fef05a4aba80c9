package app.events;

/**
 * Display hardware settings for the device control. A value of -1 is one that was not set.
 */
public final class DeviceConfigChangedEvent {
    public int brightness = -1;
    public int contrast = -1;
    public int backlight = -1;
    public int saturation = -1;
    public int colourTemperature = -1;
    public int gammaMode = -1;
    public int dynamicContrast = -1;
    // Set by the settings load when at least one value differs from the previous load.
    public boolean changed;
    // Set by the start-up task, which copies every value.
    public boolean enabled;
}
