/*
 * A sink that passes frames straight to a FrameQueue. The variant picks the flag given to BaseSink
 * and the value written to the static SinkConfig.mode. It also decides whether pollFrame filters
 * out buffers marked to be skipped. Because SinkConfig.mode is static, each construction
 * overwrites the value left by any earlier sink.
 */
package media.pipeline;

import buffers.FrameQueue;

import frames.Frame;

import sink.BaseSink;
import sink.OutputBuffer;
import sink.SinkContext;

import status.SinkState;

public final class PrimarySink extends BaseSink {
	public final FrameQueue delegate;
	public final int variant;

	public PrimarySink(SinkContext context, int index, int count, int variant) {
		// The base flag is true only for variant 1; every other value gives false.
		super(context, index, count, variant == 1);
		this.variant = variant;
		switch (variant) {
			case 1:
				SinkConfig.mode = 20;
				this.delegate = new FrameQueue(0);
				break;
			default:
				SinkConfig.mode = 7;
				this.delegate = new FrameQueue(0);
				break;
		}
	}

	@Override
	public void queueFrame(Frame frame) {
		switch (variant) {
			case 0: delegate.queue(frame); break;
			default: delegate.queue(frame); break;
		}
	}

	@Override
	public void dropFrame(Frame frame) {
		switch (variant) {
			case 0: delegate.drop(frame); break;
			default: delegate.drop(frame); break;
		}
	}

	@Override
	public OutputBuffer pollFrame() {
		switch (variant) {
			// Variant 0 returns the first polled buffer, even if its shouldSkip is true.
			case 0: return delegate.poll(this.state, null);
			default: {
				FrameQueue list = this.delegate;
				SinkState state = this.state;
				OutputBuffer out = list.poll(state, null);
				// Other variants keep polling past skip-marked buffers. For example, with skip,
				// skip, keep queued, the caller gets keep. An empty queue returns null.
				while (out != null && out.shouldSkip()) {
					out = list.poll(state, null);
					while (out != null && out.shouldSkip()) out = list.poll(state, null);
				}
				return out;
			}
		}
	}

	@Override
	public void enqueueFrame(Frame frame, boolean metaOnly, boolean flag) {
		switch (variant) {
			case 0: delegate.enqueue(frame); break;
			default: delegate.enqueue(frame); break;
		}
	}

	@Override
	public boolean isReady() {
		switch (variant) {
			case 0: return delegate.isReady();
			default: return delegate.isReady();
		}
	}
}
