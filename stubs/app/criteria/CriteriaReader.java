// Stand-in for the media library flag-set reader built over the keys added to a CriteriaManager of kind 4.
package app.criteria;

import android.util.SparseBooleanArray;

public final class CriteriaReader {
    public final SparseBooleanArray flags;

    public CriteriaReader(SparseBooleanArray flags) {
        this.flags = flags;
    }

}
