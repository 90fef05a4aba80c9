package media.player;

import androidx.appcompat.app.n_2;

import app.player.events.Builder;
import app.player.events.EventDispatcher;
import app.player.events.TypedEventDispatcher;

import updates.BufferList;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;

import source.MediaSource;
import source.ShuffleOrder;

import common.ListenerSet;
import common.MediaItems;
import common.SeekPositionException;
import common.Timeline;

import util.MediaConstants;
import util.Preconditions;

import playback.ExoPlayerImpl;
import playback.MediaSourceHolder;
import playback.PlaylistTimeline;
import playback.SeekRequest;
import playback.SetMediaSources;
import playback.SettingsFragment;
import playback.TrackFormats;

import runtime.Checks;
import runtime.KProperty;

/**
 * Shared base whose behaviour depends on {@link #kind}; the player methods assume the
 * instance is an {@link ExoPlayerImpl}.
 */
public abstract class ObservableProperty {
    /**
     * Selects behaviour: toString prints value only for kind 0, and the int constructor seeds
     * value for kinds 2 and 3.
     */
    public final int kind;
    public Object value;

    public ObservableProperty(Object obj, int i10) {
        this.kind = i10;
        this.value = obj;
    }

    /**
     * The property is only null-checked; the same stored value is returned for any property.
     */
    public Object getValue(KProperty property) {
        Checks.checkParameterIsNotNull("property", property);
        return this.value;
    }

    /**
     * True only in state 3 with playWhenReady set and suppression reason 0. The thread check runs
     * only once the first two conditions hold.
     */
    public boolean isPlaying() {
        ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this;
        if (exoPlayerImpl.getPlaybackState() == 3 && exoPlayerImpl.getPlayWhenReady()) {
            exoPlayerImpl.verifyApplicationThread();
            if (exoPlayerImpl.playbackInfo.playbackSuppressionReason == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seeks to j10 ms in the current window. Does nothing when there is no current window (-1), or
     * when the index is past the window count of a non-empty timeline.
     */
    public void seekTo(long j10) {
        ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this;
        int i10 = exoPlayerImpl.getCurrentWindowIndex();
        exoPlayerImpl.verifyApplicationThread();
        if (i10 == -1) {
            return;
        }
        Preconditions.checkArgument(i10 >= 0);
        Timeline timeline = exoPlayerImpl.playbackInfo.timeline;
        if (timeline.isEmpty() || i10 < timeline.getWindowCount()) {
            EventDispatcher eventDispatcher = exoPlayerImpl.eventDispatcher;
            // The flag limits this event to one send while it stays set.
            if (!eventDispatcher.flushed) {
                Builder builder = eventDispatcher.createBuilder();
                eventDispatcher.flushed = true;
                eventDispatcher.sendEvent(builder, -1, new TypedEventDispatcher(5));
            }
            // Counted before the ad check, so the ignored seek still posts an update carrying one
            // pending ack.
            exoPlayerImpl.pendingOperationAcks++;
            if (exoPlayerImpl.isPlayingAd()) {
                Preconditions.warn("ExoPlayerImpl", "seekTo ignored because an ad is playing");
                BufferList bufferList = new BufferList(exoPlayerImpl.playbackInfo);
                bufferList.incrementPendingAcks(1);
                ExoPlayerImpl player = exoPlayerImpl.playbackInfoUpdateHandler.player;
                player.applicationHandler.post(new n_2(player, 18, bufferList));
                return;
            }
            SettingsFragment settingsFragment = exoPlayerImpl.playbackInfo;
            int i11 = settingsFragment.playbackState;
            // A seek from state 3, or from state 4 on a non-empty timeline, is shown as state 2
            // right away.
            if (i11 == 3 || (i11 == 4 && !timeline.isEmpty())) {
                settingsFragment = exoPlayerImpl.playbackInfo.withPlaybackState(2);
            }
            // Read before masking, so updatePlaybackInfo receives the window index in effect
            // before the seek.
            int currentWindowIndex = exoPlayerImpl.getCurrentWindowIndex();
            SettingsFragment maskTimelineAndPosition = exoPlayerImpl.maskTimelineAndPosition(settingsFragment, timeline, exoPlayerImpl.getPeriodPosition(timeline, i10, j10));
            // The message to the internal player carries microseconds; the masked position was
            // computed from the millisecond value.
            long msToUs = MediaConstants.msToUs(j10);
            exoPlayerImpl.internalPlayer.handler.obtainMessage(3, new SeekRequest(timeline, i10, msToUs)).sendToTarget();
            exoPlayerImpl.updatePlaybackInfo(maskTimelineAndPosition, 0, true, 1, exoPlayerImpl.getUpdatedPositionUs(maskTimelineAndPosition), currentWindowIndex);
        }
    }

    /**
     * Replaces the whole playlist with this one item and starts at the first window with no set
     * position.
     */
    public void setMediaItem(MediaItems mediaItems) {
        List list = ImmutableList.of(mediaItems);
        ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this;
        exoPlayerImpl.verifyApplicationThread();
        ArrayList mediaSources = new ArrayList<>();
        for (int i10 = 0; i10 < list.size(); i10++) {
            mediaSources.add(exoPlayerImpl.mediaSourceFactory.createMediaSource((MediaItems) list.get(i10)));
        }
        exoPlayerImpl.verifyApplicationThread();
        exoPlayerImpl.updateStateForPlaybackInfo(exoPlayerImpl.playbackInfo);
        exoPlayerImpl.updateAvailableCommands();
        exoPlayerImpl.pendingOperationAcks++;
        ArrayList mediaSourceHolders = exoPlayerImpl.mediaSourceHolders;
        if (!mediaSourceHolders.isEmpty()) {
            int size = mediaSourceHolders.size();
            // Removing from the end avoids shifting the remaining elements on each removal.
            for (int i11 = size - 1; i11 >= 0; i11--) {
                mediaSourceHolders.remove(i11);
            }
            // Drop the removed entries from the shuffle order and shift the remaining indices down
            ShuffleOrder oldShuffleOrder = exoPlayerImpl.shuffleOrder;
            int[] oldIndices = oldShuffleOrder.indices;
            // Indices in [0, size) are dropped, larger ones shift down by size, negative ones
            // stay. For example, size 2 and old {1, 3, 0, 2} give {1, 0}. The length assumes
            // exactly size entries fall in [0, size).
            int[] indices = new int[oldIndices.length - size];
            int removedCount = 0;
            for (int i12 = 0; i12 < oldIndices.length; i12++) {
                int index = oldIndices[i12];
                if (index >= 0 && index < size) {
                    removedCount++;
                } else {
                    indices[i12 - removedCount] = index >= 0 ? index - size : index;
                }
            }
            // Seeding from the old Random keeps the new order's randomness derived from the
            // previous one.
            exoPlayerImpl.shuffleOrder = new ShuffleOrder(indices, new Random(oldShuffleOrder.random.nextLong()));
        }
        ArrayList newMediaSourceHolders = new ArrayList<>();
        for (int i13 = 0; i13 < mediaSources.size(); i13++) {
            MediaSourceHolder mediaSourceHolder = new MediaSourceHolder((MediaSource) mediaSources.get(i13), exoPlayerImpl.nextMediaSourceId);
            newMediaSourceHolders.add(mediaSourceHolder);
            // Inserting at i13 puts the new holders at the front in the same order as
            // mediaSources.
            mediaSourceHolders.add(i13, new TrackFormats(mediaSourceHolder.mediaSource, mediaSourceHolder.uid));
        }
        // Grows by the number of new holders, so the shuffle order again covers every entry.
        exoPlayerImpl.shuffleOrder = exoPlayerImpl.shuffleOrder.cloneAndGrow(newMediaSourceHolders.size());
        PlaylistTimeline playlistTimeline = new PlaylistTimeline(mediaSourceHolders, exoPlayerImpl.shuffleOrder);
        boolean isEmpty = playlistTimeline.isEmpty();
        int windowCount = playlistTimeline.windowCount;
        if (!isEmpty && -1 >= windowCount) {
            throw new SeekPositionException();
        }
        int firstWindowIndex = playlistTimeline.getFirstWindowIndex(false);
        SettingsFragment maskTimelineAndPosition = exoPlayerImpl.maskTimelineAndPosition(exoPlayerImpl.playbackInfo, playlistTimeline, exoPlayerImpl.getPeriodPosition(playlistTimeline, firstWindowIndex, -9223372036854775807L));
        int playbackState = maskTimelineAndPosition.playbackState;
        // Unless the state is 1, a valid first window on a non-empty timeline gives state 2,
        // otherwise state 4.
        if (firstWindowIndex != -1 && playbackState != 1) {
            if (!playlistTimeline.isEmpty() && firstWindowIndex < windowCount) {
                playbackState = 2;
            } else {
                playbackState = 4;
            }
        }
        SettingsFragment withPlaybackState = maskTimelineAndPosition.withPlaybackState(playbackState);
        long msToUs = MediaConstants.msToUs(-9223372036854775807L);
        ShuffleOrder shuffleOrder = exoPlayerImpl.shuffleOrder;
        exoPlayerImpl.internalPlayer.handler.obtainMessage(17, new SetMediaSources(newMediaSourceHolders, shuffleOrder, firstWindowIndex, msToUs)).sendToTarget();
        // The third argument is true only when the period uid changes and the previous timeline
        // was not empty.
        exoPlayerImpl.updatePlaybackInfo(withPlaybackState, 0, !exoPlayerImpl.playbackInfo.mediaPeriodId.periodUid.equals(withPlaybackState.mediaPeriodId.periodUid) && !exoPlayerImpl.playbackInfo.timeline.isEmpty(), 4, exoPlayerImpl.getUpdatedPositionUs(withPlaybackState), -1);
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return "ObservableProperty(value=" + this.value + ")";
            default:
                return super.toString();
        }
    }

    /**
     * For kinds other than 2 and 3, value stays null.
     */
    public ObservableProperty(int i10) {
        this.kind = i10;
        switch (i10) {
            case 2:
                this.value = new LinkedHashMap<>();
                return;
            case 3:
                this.value = new ListenerSet();
                return;
            default:
                return;
        }
    }
}
