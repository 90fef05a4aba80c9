package app.storage;

/**
 * One writable storage mount offered as a library location: the text shown and its path.
 */
public final class StorageOption {
    public String label;
    public String path;
}
