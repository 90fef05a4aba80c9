// Stand-in for the media library's DASH RangedUri: a reference URI with a byte range.
package manifest;

public final class DataRequest {
    public final String baseUri;
    public final long offset;
    public final long size;

    public DataRequest(String baseUri, long offset, long size) {
        this.baseUri = baseUri;
        this.offset = offset;
        this.size = size;
    }
}
