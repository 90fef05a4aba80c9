// Stand-in for the media library's DASH BaseUrl entry.
package manifest;

public final class Pair {
    public final String url;

    public Pair(String url) {
        this.url = url;
    }
}
