/*
 * Orders ACRA collectors by the Order each one reports, comparing the enum constants in
 * declaration order. A collector whose getOrder throws is ranked as NORMAL rather than failing the
 * sort.
 */
package app.crash;

import java.util.Comparator;

import org.acra.collector.Collector;

import kotlin.comparisons.ComparisonsKt;

public final class CollectorOrderComparator implements Comparator {
    public final CollectorRegistry registry;

    public CollectorOrderComparator(CollectorRegistry collectorRegistry) {
        this.registry = collectorRegistry;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        Collector collector = (Collector) obj;
        // Throws NullPointerException when the registry is null; its value is not otherwise used.
        this.registry.getClass();
        Collector.Order order = Collector.Order.NORMAL;
        try {
            order = collector.getOrder();
        } catch (Exception e) {
            // keep the default order
        }
        Collector collector2 = (Collector) obj2;
        Collector.Order order2 = Collector.Order.NORMAL;
        try {
            order2 = collector2.getOrder();
        } catch (Exception e) {
            // keep the default order
        }
        return ComparisonsKt.compareValues(order, order2);
    }
}
