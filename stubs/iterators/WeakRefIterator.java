// Stand-in for the iterator of the weak-reference collection: yields live targets, skips cleared ones.
package iterators;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class WeakRefIterator implements Iterator {
    private final Iterator refs;
    private Object next;

    public WeakRefIterator(Iterator refs) {
        this.refs = refs;
    }

    @Override
    public boolean hasNext() {
        while (next == null && refs.hasNext()) {
            next = ((WeakReference) refs.next()).get();
        }
        return next != null;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object result = next;
        next = null;
        return result;
    }

    @Override
    public void remove() {
        refs.remove();
    }
}
