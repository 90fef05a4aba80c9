package app.segment;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Node of a circular doubly linked list over a byte array. Readable bytes are data[pos, limit),
 * and an owned array holds at most 8192 bytes.
 */
public final class Segment {

    /**
     * Data source.
     */
    public final byte[] data;

    /**
     * Next byte of data to read from.
     */
    public int pos;

    /**
     * Next byte to write to.
     */
    public int limit;

    /**
     * True if other segments use the same byte array.
     */
    public boolean shared;

    /**
     * True if this segment owns its byte array and can append to it, extending {@code limit}.
     */
    public final boolean owner;

    public Segment next;
    public Segment prev;

    public Segment() {
        this.data = new byte[8192];
        this.owner = true;
        this.shared = false;
    }

    public Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
        Intrinsics.checkNotNullParameter(data, "data");
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = shared;
        this.owner = owner;
    }

    /**
     * Removes this segment from the circular doubly linked list and returns the next segment, or
     * null if this was the only segment.
     */
    public final Segment unlink() {
        // Take next before clearing the links. A lone segment points to itself, so it yields null.
        Segment result = next != this ? next : null;
        Intrinsics.checkNotNull(prev);
        prev.next = next;
        Intrinsics.checkNotNull(next);
        next.prev = prev;
        next = null;
        prev = null;
        return result;
    }

    /**
     * Appends <code>segment</code> after this segment in the circular doubly linked list.
     */
    public final void insertAfter(Segment segment) {
        Intrinsics.checkNotNullParameter(segment, "segment");

        // Set next.prev before overwriting next, or the old successor would be lost.
        segment.prev = this;
        segment.next = next;
        Intrinsics.checkNotNull(next);
        next.prev = segment;
        next = segment;
    }

    /**
     * Returns a new segment that shares the underlying byte array with this. Adjusting
     * <code>pos</code> and <code>limit</code> are safe but writes are forbidden. This also marks
     * the current segment as shared.
     */
    public final Segment share() {
        // Marking this shared keeps writeTo from compacting an array the copy still reads.
        shared = true;
        // The copy is never an owner, so writeTo rejects it as a sink.
        return new Segment(data, pos, limit, true, false);
    }

    /**
     * Moves <code>byteCount</code> bytes from this segment to <code>sink</code>.
     */
    public final void writeTo(Segment sink, int byteCount) {
        Intrinsics.checkNotNullParameter(sink, "sink");
        if (!sink.owner) throw new IllegalStateException("only owner can write");

        // Compact only when the write would pass the end. With pos 5000, limit 8000 and byteCount
        // 1000, the 3000 live bytes move to 0, then the write fills 3000 to 4000.
        if (sink.limit + byteCount > 8192) {
            // We can't fit byteCount bytes at the sink's current position. Shift sink first.
            if (sink.shared) throw new IllegalArgumentException();
            if (sink.limit + byteCount - sink.pos > 8192) throw new IllegalArgumentException();
            ArraysKt.copyInto(sink.data, sink.data, 0, sink.pos, sink.limit);
            sink.limit -= sink.pos;
            sink.pos = 0;
        }

        ArraysKt.copyInto(data, sink.data, sink.limit, pos, pos + byteCount);
        sink.limit += byteCount;
        pos += byteCount;
    }
}
