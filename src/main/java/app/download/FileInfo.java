package app.download;

/**
 * What a HEAD request tells of a remote file: its length (0 when the server sent none) and its
 * entity tag (null when none).
 */
public final class FileInfo {
    public final long length;
    public final String etag;

    public FileInfo(long length, String etag) {
        this.length = length;
        this.etag = etag;
    }
}
