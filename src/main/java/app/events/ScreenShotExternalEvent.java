package app.events;

/**
 * Submits the image at path as the screenshot.
 */
public final class ScreenShotExternalEvent {
    public final String path;

    public ScreenShotExternalEvent(String path) {
        this.path = path;
    }
}
