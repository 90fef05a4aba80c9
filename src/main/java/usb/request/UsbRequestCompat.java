package usb.request;

import android.hardware.usb.UsbRequest;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Writes the buffer and length into the request's hidden fields before
 * handing the request to the platform queue call.
 */
public final class UsbRequestCompat extends UsbRequest {
    /**
     * Both fields are set by reflection before the platform call. A missing field or a refused
     * access is rethrown unchecked, so the request is then never queued.
     */
    @Override public final boolean queue(ByteBuffer buffer, int length)
    {
        try {
            final Field bufferField = UsbRequest.class.getDeclaredField("mBuffer");
            final Field lengthField = UsbRequest.class.getDeclaredField("mLength");
            bufferField.setAccessible(true);
            lengthField.setAccessible(true);
            bufferField.set(this, buffer);
            lengthField.set(this, length);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return super.queue(buffer, length);
    }
}
