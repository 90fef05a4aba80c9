package tv;

/**
 * Shared lookup of the device's TV passthrough inputs. inputs holds a HashMap of input type to
 * input id, and context the application context used to list them.
 */
public final class TvInfo {
    public static TvInfo instance;

    public Object inputs;
    public Object context;

    public TvInfo(char unusedTag, int unusedFlags) {
    }
}
