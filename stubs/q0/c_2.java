// Stand-in for the media library's cue group: the current text cues.
package q0;

import java.util.List;

public final class c_2 {
    public final List cues;

    public c_2(List cues) {
        this.cues = cues;
    }
}
