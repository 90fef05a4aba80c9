// Stand-in for the media library's decoder reuse evaluation: the reuse result and the discard reason bits.
package v0;

public final class f_2 {
    /** Reuse result: 0 no, 1 yes with flush, 2 yes with reconfiguration, 3 yes without reconfiguration. */
    public final int d;
    /** Discard reason bits. */
    public final int e;

    public f_2(int result, int discardReasons) {
        this.d = result;
        this.e = discardReasons;
    }
}
