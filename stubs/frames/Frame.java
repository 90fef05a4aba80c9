// Stand-in for the R8-merged sink library's frame: an output buffer with an active flag.
package frames;

import sink.OutputBuffer;

public class Frame extends OutputBuffer {
    public boolean active = true;
}
