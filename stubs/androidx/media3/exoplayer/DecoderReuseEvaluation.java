// Stand-in for the media library's decoder reuse evaluation: the reuse result and the discard reason bits.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
    /** Reuse result: 0 no, 1 yes with flush, 2 yes with reconfiguration, 3 yes without reconfiguration. */
    public final int result;
    /** Discard reason bits. */
    public final int discardReasons;

    public DecoderReuseEvaluation(int result, int discardReasons) {
        this.result = result;
        this.discardReasons = discardReasons;
    }
}
