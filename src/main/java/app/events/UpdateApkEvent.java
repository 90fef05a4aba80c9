package app.events;

/**
 * An application update has been downloaded and can be installed.
 */
public final class UpdateApkEvent {
    public String apkLocation;
    public int apkVersionCode;

    public UpdateApkEvent() {
    }

    public UpdateApkEvent(String apkLocation, int apkVersionCode) {
        this.apkLocation = apkLocation;
        this.apkVersionCode = apkVersionCode;
    }
}
