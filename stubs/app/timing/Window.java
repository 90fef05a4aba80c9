// Stand-in for a library time window with its timestamp (MultiComparator kind 16).
package app.timing;

public class Window {
    public long timestamp;
}
