/*
 * Exposes an EnumMap through the plain Map interface, with the Kotlin mapped-collection marker, by
 * forwarding every call to the public delegate. No state is kept beyond the delegate, so the
 * wrapper and the delegate always show the same contents.
 */
package app.maps;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class EnumMapWrapper implements Map, KMappedMarker {
    /**
     * Shared, not copied: changes made directly on the delegate appear through the wrapper, and
     * the reverse.
     */
    public final EnumMap delegate;

    public EnumMapWrapper(EnumMap delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void clear() {
        this.delegate.clear();
    }

    @Override
    public final boolean containsKey(Object key) {
        return this.delegate.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        return this.delegate.containsValue(value);
    }

    @Override
    public final Set entrySet() {
        // The returned views belong to the delegate, so removals through them change the map.
        return this.delegate.entrySet();
    }

    @Override
    public final boolean equals(Object other) {
        // Equality and hash code come from the delegate, so the wrapper equals any map holding the
        // same entries.
        return this.delegate.equals(other);
    }

    @Override
    public final Object get(Object key) {
        return this.delegate.get(key);
    }

    @Override
    public final int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public final boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    @Override
    public final Set keySet() {
        return this.delegate.keySet();
    }

    @Override
    public final Object put(Object key, Object value) {
        // the raw EnumMap only accepts Enum keys, so go through the AbstractMap signature
        return ((AbstractMap) this.delegate).put(key, value);
    }

    @Override
    public final void putAll(Map from) {
        // A null map is rejected by the Kotlin null check before the delegate is touched.
        Intrinsics.checkNotNullParameter(from, "from");
        this.delegate.putAll(from);
    }

    @Override
    public final Object remove(Object key) {
        return this.delegate.remove(key);
    }

    @Override
    public final int size() {
        return this.delegate.size();
    }

    @Override
    public final String toString() {
        return this.delegate.toString();
    }

    @Override
    public final Collection values() {
        return this.delegate.values();
    }
}
