// Stand-in for the media library's DASH Representation: its cache key and base URLs.
package manifest;

import java.util.List;

public final class GeoManager {
    public final String cacheKey;
    public final List pairs;

    public GeoManager(String cacheKey, List pairs) {
        this.cacheKey = cacheKey;
        this.pairs = pairs;
    }

    public String getPath() {
        return cacheKey;
    }
}
