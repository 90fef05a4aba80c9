// Stand-in for a library priority/key pair, ordered by priority then key (MultiComparator default).
package app.pair;

public class Pair {
    public int priority;
    public String key;

    public Pair(int priority, String key) {
        this.priority = priority;
        this.key = key;
    }
}
