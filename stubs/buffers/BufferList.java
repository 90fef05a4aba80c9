// Stand-in for the R8-merged sink library's buffer list: frames kept in order until released.
package buffers;

import java.util.ArrayList;
import java.util.List;

import frames.Frame;

import sink.OutputBuffer;

import status.SinkState;

public final class BufferList {
    public final List entries = new ArrayList();
    private final ArrayList<OutputBuffer> outputs = new ArrayList<>();

    public synchronized void queue(Frame frame) {
        entries.add(frame);
    }

    public synchronized boolean offer(OutputBuffer out, SinkState state, Object unused) {
        return outputs.add(out);
    }

    public synchronized void release(Frame frame) {
        frame.active = false;
        entries.remove(frame);
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty() && outputs.isEmpty();
    }
}
