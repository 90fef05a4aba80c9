/*
 * Checks that PrimarySink returns queued frames in order, drops those with skip set, and returns
 * null once none are left.
 */
package media.pipeline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import frames.Frame;

import org.junit.Test;

import sink.SinkContext;

/** A filtering sink hands on its queued frames in order, passing over those marked to be skipped. */
public class PrimarySinkTest {

    private static Frame frame(boolean skip) {
        Frame frame = new Frame();
        frame.skip = skip;
        return frame;
    }

    /**
     * The timeout makes the test fail rather than hang if pollFrame blocks while waiting for a
     * frame.
     */
    @Test(timeout = 5000)
    public void skippedFramesArePassedOverAndNoOtherIsLost() {
        PrimarySink sink = new PrimarySink(new SinkContext(), 0, 1, 1);
        Frame first = frame(false);
        Frame second = frame(false);
        for (Frame frame : new Frame[]{frame(true), frame(true), first, second, frame(true)}) {
            sink.queueFrame(frame);
        }
        assertSame(first, sink.pollFrame());
        assertSame(second, sink.pollFrame());
        // Only two frames were unskipped, so a third poll finds nothing.
        assertNull(sink.pollFrame());
    }
}
