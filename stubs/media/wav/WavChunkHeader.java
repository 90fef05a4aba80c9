// Stand-in for the media library's WavHeaderReader.ChunkHeader: a chunk id and its body size.
package media.wav;

import media.extractor.ExtractorSource;
import media.util.ByteReader;

public final class WavChunkHeader {
    public final int id;
    public final long size;

    public WavChunkHeader(int id, long size) {
        this.id = id;
        this.size = size;
    }

    /** Peeks the 8-byte header: big-endian id, little-endian size. */
    public static WavChunkHeader peek(ExtractorSource input, ByteReader scratch) {
        input.peekFully(scratch.data, 0, 8, false);
        scratch.setPosition(0);
        int id = scratch.readInt();
        long size = scratch.readLittleEndianUnsignedInt();
        return new WavChunkHeader(id, size);
    }
}
