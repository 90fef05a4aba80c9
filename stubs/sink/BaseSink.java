// Stand-in for the R8-merged sink library's base sink: position, count, state and default operations.
package sink;

import frames.Frame;

import status.SinkState;

public abstract class BaseSink {
    public final SinkContext context;
    public final int index;
    public final int count;
    public final boolean secondary;
    public final SinkState state = new SinkState();

    public BaseSink(SinkContext context, int index, int count, boolean secondary) {
        this.context = context;
        this.index = index;
        this.count = count;
        this.secondary = secondary;
    }

    public abstract void queueFrame(Frame frame);

    public abstract void enqueueFrame(Frame frame, boolean metaOnly, boolean flag);

    public void dropFrame(Frame frame) {
        releaseFrame(frame);
    }

    public void releaseFrame(Frame frame) {
        frame.active = false;
    }

    public OutputBuffer pollFrame() {
        return null;
    }

    public boolean acceptOutput(OutputBuffer out) {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isDrained() {
        return true;
    }
}
