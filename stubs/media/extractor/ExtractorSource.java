// Stand-in for the media library's ExtractorInput (peek and skip only).
package media.extractor;

public interface ExtractorSource {
    boolean peekFully(byte[] target, int offset, int length, boolean allowEndOfInput);

    void skipFully(int length);
}
