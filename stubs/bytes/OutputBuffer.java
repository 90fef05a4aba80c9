// Stand-in for the media library's parsable byte buffer as the merged TypefaceCompat reads it.
package bytes;

import java.nio.ByteBuffer;

public final class OutputBuffer {
    public final ByteBuffer data;

    public OutputBuffer(ByteBuffer data) {
        this.data = data;
    }

    public int remaining() {
        return data.remaining();
    }
}
