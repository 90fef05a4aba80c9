// Stand-in for the media library's ParsableByteArray (big-endian and little-endian reads).
package media.util;

public final class ByteReader {
    public final byte[] data;
    private int position;

    public ByteReader(int size) {
        this.data = new byte[size];
    }

    /**
     * No bounds check here; the library rejects positions outside zero to the limit.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int readInt() {
        int value = (data[position] & 0xff) << 24 | (data[position + 1] & 0xff) << 16
                | (data[position + 2] & 0xff) << 8 | (data[position + 3] & 0xff);
        position += 4;
        return value;
    }

    public long readLittleEndianUnsignedInt() {
        long value = (data[position] & 0xffL) | (data[position + 1] & 0xffL) << 8
                | (data[position + 2] & 0xffL) << 16 | (data[position + 3] & 0xffL) << 24;
        position += 4;
        return value;
    }
}
