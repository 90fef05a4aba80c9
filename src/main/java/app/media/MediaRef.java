package app.media;

/**
 * Holds one VideoMedia in a final field, so the reference cannot be reassigned.
 */
public final class MediaRef {
    public final VideoMedia media;
    public MediaRef(VideoMedia m) { this.media = m; }
}
