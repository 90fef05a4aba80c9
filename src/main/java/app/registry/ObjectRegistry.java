/*
 * Holds one process-wide concurrent map with untyped keys and values, shared through a static
 * field.
 */
package app.registry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe shared lookup table.
 */
public abstract class ObjectRegistry {
    public static final ConcurrentHashMap entries = new ConcurrentHashMap<>();
}
