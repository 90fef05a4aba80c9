package inputcontent;

import app.core.InputContentWrapper;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.media3.common.Metadata;

import bytes.ByteCodec;

import chunks.Chunk;

import com.google.common.collect.ImmutableList;

import compat.ContentBuilder;
import compat.InputConnectionUtil;
import compat.LegacyContentBuilder;

import creation.ObjectFactory;
import creation.TypeAdapterSource;

import engine.Event;
import engine.FocusSession;

import app.errorreport.TypefaceCompat;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import app.player.events.Builder;
import app.player.events.PlayerListener;

import loading.Loader;

import mediacodec.TrackCandidate;
import mediacodec.TrackFormats;
import mediacodec.TrackMatcher;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import player.Format;
import player.MetadataSink;
import player.PlayerException;
import player.TrackGroup;

import reflection.ConstructorUtil;

import seeking.SeekMap;
import seeking.SeekMapProvider;

import segments.ClippedSegment;
import segments.Sample;
import segments.Tracker;

import text.Cue;

import tracks.ChunkSourceConfig;
import tracks.ChunkSourceFactory;
import tracks.ChunkTrack;

import util.Lookup;
import util.MediaConstants;
import util.Scalable;

/**
 * One adapter serving several callback interfaces. value holds the single payload, and tag picks
 * the behaviour where a method depends on it. Each method must be paired with a value of the
 * matching type, or its cast throws ClassCastException.
 */
public final class TypedAdapter implements TrackMatcher, EventListener.Factory, ChunkSourceFactory, Scalable, Lookup, SeekMapProvider, TypeAdapterSource {
	public final int tag;
	public final Object value;

	public TypedAdapter(Object value, int tag) {
		this.tag = tag;
		this.value = value;
	}

	/**
	 * builder is not stored.
	 */
	public TypedAdapter(Builder builder, Object object, int tag) {
		this.tag = tag;
		this.value = object;
	}

	/**
	 * tag is fixed at 18, so invoke falls to its default branch; builder and timeUs are not
	 * stored.
	 */
	public TypedAdapter(Builder builder, Object object, long timeUs) {
		this.tag = 18;
		this.value = object;
	}

	/**
	 * tag 17 makes invoke pass the chunk to onTrackSelectionsChanged; loader, error and flag are
	 * not stored.
	 */
	public TypedAdapter(Builder builder, Loader loader, Chunk chunk, IOException error, boolean flag) {
		this.tag = 17;
		this.value = chunk;
	}

	@Override
	public int matches(Object candidate) {
		TrackCandidate trackCandidate = (TrackCandidate)candidate;
		// getClass() throws on a null candidate before any field is read.
		trackCandidate.getClass();
		androidx.media3.common.b_2 format = (androidx.media3.common.b_2)this.value;
		String mimeType = trackCandidate.mimeType;
		// Returns 1 only when the MIME type matches the format's own or its alternate form and the
		// candidate supports the format; otherwise 0.
		boolean mimeTypeMatches = mimeType.equals(format.m) ||
				mimeType.equals(TrackFormats.alternateMimeType(format));
		if (mimeTypeMatches && trackCandidate.supports(format, false)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public void accept(Object cue) {
		// Tag 6 expects value to be a Tracker; any other tag expects an ImmutableList.Builder
		// collecting segments.
		switch (this.tag) {
			case 6: {
				ClippedSegment cue2 = (ClippedSegment)cue;
				Tracker tracker = (Tracker)this.value;
				tracker.getClass();
				long segmentTime = cue2.startTime;
				ImmutableList subSamples = cue2.items;
				byte data[] = ByteCodec.encode(cue2.duration, subSamples);
				Sample sample = new Sample(segmentTime, data);
				tracker.samples.add(sample);
				// The sample is kept in samples either way. It is output only when startTime holds
				// the sentinel -9223372036854775807L or the segment starts at or after it.
				if (tracker.startTime == -9223372036854775807L || cue2.startTime >= tracker.startTime) {
					tracker.output(sample);
				}
				break;
			}
			default: {
				((ImmutableList.Builder)this.value).add((ClippedSegment)cue);
				break;
			}
		}
	}

	@Override
	public ImmutableList buildTrackList(int index, TrackGroup group, int[] values) {
		ImmutableList.Builder builder = ImmutableList.builder();
		// values needs at least group.length entries. Each group position gets its own ChunkTrack,
		// and all of them share one config.
		for (int i = 0; i < group.length; i++) {
			int value = values[i];
			ChunkSourceConfig config = (ChunkSourceConfig)this.value;
			builder.add(new ChunkTrack(index, group, i, config, value));
		}
		return builder.build();
	}

	@Override
	public long scaleTimeUs(long timeUs) {
		SeekMap seekMap = (SeekMap)value;
		// Multiplying before dividing keeps sub-second precision: 1,500,000 us at 48000 samples
		// per second gives index 72000. The result is then clamped into 0 to sampleCount - 1.
		return MediaConstants.clamp((timeUs * seekMap.sampleRate) / 1000000L, 0L, seekMap.sampleCount - 1L);
	}

	@Override
	public EventListener create(Call call) {
		return Util.a((EventListener)this.value, call);
	}

	@Override
	public Object newInstance() {
		Object value = this.value;
		// Tag 21 expects a no-argument Constructor in value; any other tag expects a Class, handed
		// to the shared allocator.
		switch(this.tag) {
			case 21: {
				Constructor<?> constructor = (Constructor<?>) value;
				try {
					return constructor.newInstance();
				} catch (InstantiationException e) {
					throw new RuntimeException(
							"Failed to invoke constructor '" + ConstructorUtil.describe(constructor) + "'"
									+ " with no args",
							e);
				} catch (InvocationTargetException e) {
					// The cause is passed instead of the wrapper, so the reported error is the one
					// the constructor itself threw.
					throw new RuntimeException(
							"Failed to invoke constructor '" + ConstructorUtil.describe(constructor) + "'"
									+ " with no args",
							e.getCause());
				} catch (IllegalAccessException e) {
					TypefaceCompat reflectionFilter = ConstructorUtil.reflectionFilter;
					throw new RuntimeException(
							"Unexpected IllegalAccessException occurred (Gson 2.13.2)."
									+ " Certain ReflectionAccessFilter features require Java >= 9 to"
									+ " work correctly. If you are not using ReflectionAccessFilter,"
									+ " report this to the Gson maintainers.",
							e);
				}
			}
			default: {
				Class<?> type = (Class<?>) value;
				try {
					return ObjectFactory.allocator.allocate(type);
				} catch (Exception e) {
					throw new RuntimeException(
							"Unable to create instance of " + type + ". Registering an InstanceCreator"
									+ " or a TypeAdapter for this type, or adding a no-args constructor"
									+ " may fix this problem.",
							e);
				}
			}
		}
	}

	public boolean insertContent(InputContentWrapper inputContentInfo, int flags, Bundle bundle) {
		// With flag bit 1 on API 25 or later, permission is requested first; if that throws, the
		// content is refused with false. The info then goes into a copy of bundle, so the caller's
		// bundle is left unchanged.
		if (Build.VERSION.SDK_INT >= 25 && (flags & 1) != 0) {
			try {
				((ContentRequest)inputContentInfo.content).requestPermission();
			} catch (Exception exception) {
				Log.w((String)"InputConnectionCompat", (String)"Can't insert content from IME; requestPermission() failed", (Throwable)exception);
				return false;
			}
			Parcelable parcelable = (Parcelable)((ContentRequest)inputContentInfo.content).unwrap();
			bundle = bundle == null ? new Bundle() : new Bundle(bundle);
			bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
		}
		ClipData clipData = new ClipData(((ContentRequest)inputContentInfo.content).getDescription(), new ClipData.Item(((ContentRequest)inputContentInfo.content).getContentUri()));
		ContentBuilder builder;
		// Both builders carry the same clip with source 2; only API 31 and later use
		// InputContentWrapper.
		if (Build.VERSION.SDK_INT >= 31) {
			builder = new InputContentWrapper(clipData, 2);
		} else {
			LegacyContentBuilder legacyBuilder = new LegacyContentBuilder();
			builder = legacyBuilder;
			legacyBuilder.clip = clipData;
			legacyBuilder.source = 2;
		}
		builder.setLinkUri(((ContentRequest)inputContentInfo.content).getLinkUri());
		builder.setExtras(bundle);
		// value must be an AppCompatEditText. Success means receiveContent returned null.
		return InputConnectionUtil.receiveContent((AppCompatEditText)this.value, builder.build()) == null;
	}

	@Override
	public void invoke(Object object) {
		// Tags 9 to 13 expect a MetadataSink listener and 15 to 17 a PlayerListener. Every other
		// tag, including 14 and 18, calls onReady.
		switch(this.tag) {
			case 9: {
				((MetadataSink)object).onFormatChanged((Format)this.value);
				return;
			}
			case 10: {
				((MetadataSink)object).onCues((Cue)this.value);
				return;
			}

			case 11: {
				((MetadataSink)object).onFormatChanged(((FocusSession)this.value).current.format);
				return;
			}
			case 12: {
				((MetadataSink)object).onMetadata((Metadata)this.value);
				return;
			}
			case 13: {
				((MetadataSink)object).onItemsChanged((List)this.value);
				return;
			}

			case 15: {
				((PlayerListener)object).onPlaybackParametersChanged((PlayerException)this.value);
				return;
			}
			case 16: {
				((PlayerListener)object).onPlayerErrorChanged((Event)this.value);
				return;
			}
			case 17: {
				((PlayerListener)object).onTrackSelectionsChanged((Chunk)this.value);
				return;
			}
			default: {
				((PlayerListener)object).onReady();
				return;
			}
		}
	}
}
