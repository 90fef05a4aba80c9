/*
 * A sink backed by a BufferList. The variant picks the BaseSink flag and the value written to the
 * static SinkConfig.mode, which any other sink's constructor can overwrite. It also decides
 * whether acceptOutput rejects buffers marked to be skipped. enqueueFrame does the same work in
 * both variants: it deactivates the frame, appends it to the list's entries, then releases it.
 */
package media.pipeline;

import buffers.BufferList;

import frames.Frame;

import sink.BaseSink;
import sink.OutputBuffer;
import sink.SinkContext;

import status.SinkState;

import java.util.ArrayList;

public final class SecondarySink extends BaseSink {
	public final BufferList delegate;
	public final int variant;

	public SecondarySink(SinkContext context, int index, int count, int variant) {
		// The base flag is true only when variant is 1.
		super(context, index, count, variant == 1);
		this.variant = variant;
		switch (variant) {
			case 1:
				SinkConfig.mode = 19;
				this.delegate = new BufferList();
				break;
			default:
				SinkConfig.mode = 8;
				this.delegate = new BufferList();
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
	public boolean acceptOutput(OutputBuffer out) {
		switch (variant) {
			// Variant 0 offers every buffer, including skip-marked ones, and returns the list's
			// own answer.
			case 0: return delegate.offer(out, this.state, null);
			default: {
				boolean shouldEnq = out.shouldSkip();
				SinkState logic = this.state;
				// A skip-marked buffer is never offered. Signal 22 is raised and false is returned
				// to the caller.
				if (shouldEnq) {
					// Throws NullPointerException here if state is null, before any signal is
					// raised.
					logic.getClass();
					SinkState.signal(22);
					return false;
				}
				return delegate.offer(out, logic, null);
			}
		}
	}

	@Override
	public void releaseFrame(Frame frame) {
		switch (variant) {
			case 0: delegate.release(frame); break;
			default: delegate.release(frame); break;
		}
	}

	@Override
	public void enqueueFrame(Frame frame, boolean metaOnly, boolean flag) {
		switch (variant) {
			case 0: {
				// The frame is marked inactive before it is appended, so it never sits in entries
				// while still active.
				frame.active = false;
				BufferList list = this.delegate;
				((ArrayList) list.entries).add(frame);
				// Release runs only after the frame has been appended to entries.
				list.release(frame);
				break;
			}
			default: {
				frame.active = false;
				BufferList list = this.delegate;
				((ArrayList) list.entries).add(frame);
				list.release(frame);
				break;
			}
		}
	}

	@Override
	public boolean isDrained() {
		switch (variant) {
			// Drained means the backing list is empty.
			case 0: return delegate.isEmpty();
			default: return delegate.isEmpty();
		}
	}
}
