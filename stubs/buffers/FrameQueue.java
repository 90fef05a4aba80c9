// Stand-in for the R8-merged sink library's frame queue (first in, first out).
package buffers;

import java.util.ArrayDeque;

import frames.Frame;

import sink.OutputBuffer;

import status.SinkState;

public final class FrameQueue {
    public final int kind;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();

    public FrameQueue(int kind) {
        this.kind = kind;
    }

    public synchronized void queue(Frame frame) {
        frames.addLast(frame);
    }

    public synchronized void enqueue(Frame frame) {
        frame.active = true;
        frames.addLast(frame);
    }

    public synchronized void drop(Frame frame) {
        frames.remove(frame);
        frame.active = false;
    }

    public synchronized OutputBuffer poll(SinkState state, Object unused) {
        return frames.pollFirst();
    }

    public synchronized boolean isReady() {
        return !frames.isEmpty();
    }
}
