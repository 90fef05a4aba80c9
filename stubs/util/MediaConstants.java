// Stand-in for the media library's Util.SDK_INT.
package util;

import android.os.Build;

public final class MediaConstants {
    public static final int sdkLevel = Build.VERSION.SDK_INT;

    private MediaConstants() {
    }
}
