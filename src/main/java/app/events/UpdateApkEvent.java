package app.events;

/**
 * An application update has been downloaded and can be installed.
 */
public final class UpdateApkEvent {
    public String apkLocation;
    public int apkVersionCode;
    /** Recorded as the pending upgrade once the installer is handed this file. */
    public String apkMd5;

    public UpdateApkEvent() {
    }

    public UpdateApkEvent(String apkLocation, int apkVersionCode, String apkMd5) {
        this.apkLocation = apkLocation;
        this.apkVersionCode = apkVersionCode;
        this.apkMd5 = apkMd5;
    }
}
