package app.events;

/**
 * The library moved from oldPath to newPath.
 */
public final class LibraryPathChangedEvent {
    public String oldPath;
    public String newPath;
}
