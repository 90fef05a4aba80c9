// Stand-in for a media library rankable item with a priority value (MultiComparator kind 6).
package app.ranking;

public class Priority implements Comparable<Priority> {
    public int value;

    public Priority(int value) {
        this.value = value;
    }

    public int compareWith(Priority other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public int compareTo(Priority other) {
        return compareWith(other);
    }
}
