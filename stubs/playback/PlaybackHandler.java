// Stand-in for the media library's tunnelling frame-rendered handler: posts or reports the render time.
package playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PlaybackHandler implements Handler.Callback {
    public final Handler handler;
    public volatile long lastRenderedUs = -1;

    public PlaybackHandler(Looper looper) {
        this.handler = new Handler(looper, this);
    }

    /**
     * Only stores the time; the library's handler passes it to its renderer.
     */
    public void onRendered(long presentationTimeUs) {
        lastRenderedUs = presentationTimeUs;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 0) {
            return false;
        }
        onRendered(((long) message.arg1 << 32) | (message.arg2 & 0xffffffffL));
        return true;
    }
}
