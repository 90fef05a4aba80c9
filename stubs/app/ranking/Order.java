// Stand-in for the media library holder of the natural ordering used to rank candidates (MultiComparator kind 10).
package app.ranking;

import com.google.common.collect.Ordering;

public final class Order {
    private Order() {
    }

    @SuppressWarnings("rawtypes")
    public static final Ordering ascending = Ordering.natural();
}
