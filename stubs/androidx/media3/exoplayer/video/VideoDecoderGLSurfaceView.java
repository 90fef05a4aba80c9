// Stand-in for the media library's decoder GL surface view.
package androidx.media3.exoplayer.video;

import android.content.Context;
import android.view.SurfaceView;

public class VideoDecoderGLSurfaceView extends SurfaceView {
    public VideoDecoderGLSurfaceView(Context context) {
        super(context);
    }
}
