/*
 * Holds its elements only through weak references in a backing list, so stored objects can still
 * be garbage collected. Only size() prunes entries whose targets are gone. add, contains, remove
 * and the WeakRefIterator wrapper work on the list as it stands, so cleared references stay in it
 * until size is called.
 */
package app.refs;

import iterators.WeakRefIterator;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public final class WeakRefCollection extends AbstractCollection {
    public final ArrayList refs = new ArrayList();

    @Override
    public final boolean add(Object element) {
        // A null element is stored as an empty reference, which the next size() drops.
        return this.refs.add(new WeakReference(element));
    }

    @Override
    public final void clear() {
        this.refs.clear();
    }

    @Override
    public final boolean contains(Object element) {
        // Null never matches, and a cleared reference never matches because equals is asked about
        // its null target.
        if (element != null) {
            Iterator iterator = this.refs.iterator();

            while (iterator.hasNext()) {
                WeakReference reference = (WeakReference) iterator.next();
                if (element.equals(reference.get())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final Iterator iterator() {
        return new WeakRefIterator(this.refs.iterator());
    }

    @Override
    public final boolean remove(Object element) {
        if (element != null) {
            ArrayList list = this.refs;

            int count = list.size();

            for (int index = 0; index < count; ++index) {
                if (element.equals(((WeakReference) list.get(index)).get())) {
                    // Only the first matching reference is removed; returning right away means the
                    // stale count and shifted indices are never used.
                    list.remove(index);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public final int size() {
        ArrayList refs = this.refs;
        Iterator iterator = refs.iterator();

        // drop references whose targets have been collected
        while (iterator.hasNext()) {
            WeakReference ref = (WeakReference) iterator.next();
            if (ref.get() == null) {
                iterator.remove();
            }
        }

        // The count covers only targets still reachable at the moment of pruning, and can shrink
        // later without any removal.
        return this.refs.size();
    }
}
