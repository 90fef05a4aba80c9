// Stand-in for a library timestamped entry holder (MultiComparator kind 15).
package app.timing;

public class Stamp {
    public Entry entry = new Entry();

    public static class Entry {
        public int timestamp;
    }
}
