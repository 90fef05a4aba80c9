package app.media;

/**
 * The first video track of a file: mime type, size in pixels and frame rate (0 when unknown).
 */
public final class VideoTrackInfo {
    public final String mime;
    public final int width;
    public final int height;
    public final double frameRate;

    public VideoTrackInfo(String mime, int width, int height, double frameRate) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
