// Stand-in for the media library helper that orders channel keys (MultiComparator kind 2).
package app.channel;

public final class ChannelUtil {
    private ChannelUtil() {
    }

    /** Orders keys as strings; a missing key sorts first. */
    public static int compareKeys(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
