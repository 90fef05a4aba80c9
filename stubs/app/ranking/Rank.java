// Stand-in for a media library rank value (MultiComparator kind 8).
package app.ranking;

public class Rank {
    public int value;

    public Rank(int value) {
        this.value = value;
    }

    public int compareWith(Rank other) {
        return Integer.compare(value, other.value);
    }
}
