// Stand-in for the R8-merged sink library's output buffer.
package sink;

public class OutputBuffer {
    public boolean skip;

    public boolean shouldSkip() {
        return skip;
    }
}
