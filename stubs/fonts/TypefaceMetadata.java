// Stand-in for the emoji2 flatbuffer table (MetadataList) read from a font's 'meta' table.
package fonts;

import java.nio.ByteBuffer;

public final class TypefaceMetadata {
    public ByteBuffer buffer;
    public int start;
    public int offset;
    public int count;
}
