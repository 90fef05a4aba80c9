package app.core;

import java.util.HashMap;

/**
 * Values set by data connectors for the local web server to serve, by key.
 */
public final class LocalDataManager {
    private static LocalDataManager instance;

    public final HashMap<String, TextHolder> data = new HashMap<>();

    public static synchronized LocalDataManager getInstance() {
        if (instance == null)
            instance = new LocalDataManager();
        return instance;
    }
}
