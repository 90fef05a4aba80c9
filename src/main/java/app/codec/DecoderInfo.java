/*
 * Immutable description of one decoder, built by CodecProber.probeDecoder and read by CodecReport,
 * with the hardware mode and profile string normalised on construction.
 */
package app.codec;

public final class DecoderInfo {
    public final String mimeType;
    public final String name;
    public final int hardwareMode;
    public final int maxWidth;
    public final int maxHeight;
    public final double maxFrameRate;
    public final int maxInstances;
    public final boolean supports1080p;
    public final boolean supports4k;
    public final String profileLevels;

    public DecoderInfo(String mimeType, String name, int hardwareMode, int maxWidth, int maxHeight, double maxFrameRate, int maxInstances, boolean supports1080p, boolean supports4k, String profileLevels) {
        this.mimeType = mimeType;
        this.name = name;
        // an unset mode counts as unknown
        this.hardwareMode = hardwareMode == 0 ? CodecProber.CODEC_UNKNOWN : hardwareMode;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.maxFrameRate = maxFrameRate;
        this.maxInstances = maxInstances;
        this.supports1080p = supports1080p;
        this.supports4k = supports4k;
        // A null profile string becomes "", so readers only need an emptiness check.
        this.profileLevels = profileLevels == null ? "" : profileLevels;
    }
}
