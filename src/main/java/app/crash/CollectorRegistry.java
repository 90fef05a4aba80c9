/*
 * Loads every Collector plugin through the config's plugin loader at construction and keeps them
 * in a fixed list sorted by each collector's Order.
 */
package app.crash;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.collector.Collector;

import app.config.CoreConfig;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import app.plugin.PluginLoader;

import app.runtime.Checks;

public final class CollectorRegistry {
    public final Application application;
    public final CoreConfig pluginConfig;
    public final List collectors;

    public CollectorRegistry(Application application, CoreConfig config) {
        this.application = application;
        this.pluginConfig = config;
        ArrayList plugins = ((PluginLoader) config.pluginLoader).loadPlugins(config, Collector.class);
        CollectorOrderComparator collectorOrderComparator = new CollectorOrderComparator(this);
        List list;
        // Zero or one plugin needs no sort and is copied straight into a list.
        if (plugins.size() <= 1) {
            list = CollectionsKt.toList(plugins);
        }
        else {
            Object[] array = plugins.toArray(new Object[0]);
            Checks.checkNotNullParameter("<this>", array);
            if (array.length > 1) {
                // Arrays.sort on objects is stable, so collectors with the same Order keep the
                // order the loader returned them in.
                Arrays.sort(array, collectorOrderComparator);
            }
            // The result is a fixed-size list view over the sorted array.
            list = ArraysKt.asList(array);
        }
        this.collectors = list;
    }
}
