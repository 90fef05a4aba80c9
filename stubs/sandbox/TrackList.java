// Stand-in for a set-top box vendor's media SDK track list: one Bundle per track and the selected index.
package sandbox;

import android.os.Bundle;

import java.util.List;

public final class TrackList {
    public final List<Bundle> tracks;
    /** Index of the selected track, -1 for none. */
    public final int selected;

    public TrackList(List<Bundle> tracks, int selected) {
        this.tracks = tracks;
        this.selected = selected;
    }
}
