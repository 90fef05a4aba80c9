/*
 * A MediaCodec frame-rendered callback that forwards each presentation time to a PlaybackHandler.
 * Below SDK level 30 the time is posted as a message at the front of the handler's queue, split
 * into two int arguments. At level 30 and above, onRendered is called directly on the calling
 * thread. kind only chooses whether owner is cast to Renderer or AudioSink; either cast fails fast
 * on a wrong type.
 */
package mediacodec;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;

import compat.AudioSink;

import playback.PlaybackHandler;

import util.MediaConstants;

public final class FrameRenderedListener implements MediaCodec.OnFrameRenderedListener {
	public final PlaybackHandler renderer;
	public final MediaCodecHolder owner;
	public final int kind;

	public FrameRenderedListener(MediaCodecHolder owner, PlaybackHandler renderer, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.renderer = renderer;
	}

	@Override
	public void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
		switch (kind) {
			case 0: {
				// Throws ClassCastException if owner is not a Renderer, and NullPointerException
				// on the next line if it is null.
				Renderer holder = (Renderer)owner;
				holder.getClass();
				PlaybackHandler playback = this.renderer;
				playback.getClass();
				if (MediaConstants.sdkLevel < 30) {
					Handler handler = playback.handler;
					// The 64-bit time goes out as arg1 (upper 32 bits) and arg2 (lower 32 bits).
					// For example, 0x100000005 gives arg1 1 and arg2 5.
					long high = presentationTimeUs >> 32;
					// Front of queue means this message, with what set to 0, is handled before
					// messages already pending.
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0, (int) high, (int) presentationTimeUs));
				} else {
					playback.onRendered(presentationTimeUs);
				}
				break;
			}
			default: {
				// Same path as kind 0, except owner must be an AudioSink, or a ClassCastException
				// is thrown.
				AudioSink sink = (AudioSink)owner;
				sink.getClass();
				PlaybackHandler playback = this.renderer;
				playback.getClass();
				if (MediaConstants.sdkLevel < 30) {
					Handler handler = playback.handler;
					long high = presentationTimeUs >> 32;
					handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0, (int) high, (int) presentationTimeUs));
				} else {
					playback.onRendered(presentationTimeUs);
				}
				break;
			}
		}
	}
}
