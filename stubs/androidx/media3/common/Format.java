// Stand-in for the media library's media format: sample mime type, codecs, video size, frame rate and bitrate.
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    /** Sample mime type. */
    public final String m;
    public final String codecs;
    public final int width;
    public final int height;
    public final float frameRate;
    /** Bitrate, by which formats are ordered highest first (MultiComparator kind 3). */
    public int i = NO_VALUE;

    public Format(String sampleMimeType, String codecs, int width, int height, float frameRate) {
        this.m = sampleMimeType;
        this.codecs = codecs;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
