// Stand-in for the media library's DASH Representation: its cache key and base URLs.
package manifest;

import java.util.List;

public final class Representation {
    public final String cacheKey;
    public final List baseUrls;

    public Representation(String cacheKey, List baseUrls) {
        this.cacheKey = cacheKey;
        this.baseUrls = baseUrls;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
