// Stand-in for Kotlin's Iterator.asSequence() wrapper used by the merged ACRA report data.
package app.sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;

public final class IteratorSequence implements Sequence {
    public final Iterator source;
    public final int kind;

    public IteratorSequence(Iterator source, int kind) {
        this.source = source;
        this.kind = kind;
    }

    @Override
    public Iterator iterator() {
        return source;
    }
}
