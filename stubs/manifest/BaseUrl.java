// Stand-in for the media library's DASH BaseUrl entry.
package manifest;

public final class BaseUrl {
    public final String url;

    public BaseUrl(String url) {
        this.url = url;
    }
}
