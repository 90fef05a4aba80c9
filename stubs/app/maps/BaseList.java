// Stand-in for Kotlin's kotlin.collections.AbstractList base used by the merged enum entries list.
package app.maps;

import java.util.AbstractList;

public abstract class BaseList extends AbstractList {
    public BaseList(int unused) {
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
