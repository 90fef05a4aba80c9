// Stand-in for a media library track-selection item ordered by its channel key (MultiComparator kind 2).
package app.channel;

public class ChannelItem {
    public Info info = new Info();

    public static class Info {
        public String key;
    }
}
