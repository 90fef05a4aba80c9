/*
 * Immutable display description read by CodecReport, where a non-positive size or density, or a
 * null or empty output mode, means the value is left out.
 */
package app.codec;

public final class DisplayInfo {
    public final int width;
    public final int height;
    public final int physicalWidth;
    public final int physicalHeight;
    public final String outputMode;
    public final int densityDpi;

    public DisplayInfo(int width, int height, int physicalWidth, int physicalHeight, String outputMode, int densityDpi) {
        this.width = width;
        this.height = height;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.outputMode = outputMode;
        this.densityDpi = densityDpi;
    }

    /**
     * Sets the same fields with the output mode first and height before width, so callers must
     * pass the height as the second argument.
     */
    public DisplayInfo(String outputMode, int height, int width, int physicalWidth, int physicalHeight, int densityDpi) {
        this.outputMode = outputMode;
        this.height = height;
        this.width = width;
        this.physicalWidth = physicalWidth;
        this.physicalHeight = physicalHeight;
        this.densityDpi = densityDpi;
    }
}
