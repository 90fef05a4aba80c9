// Stand-in for Kotlin's kotlin.sequences.Sequence used by the merged ACRA report data.
package app.sequences;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}
