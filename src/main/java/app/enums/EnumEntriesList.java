/*
 * Read-only List over an array of enum constants, for use as EnumEntries. Membership and index
 * lookups use a constant's ordinal as its position, so they take constant time but rely on the
 * array holding the constants in ordinal order.
 */
package app.enums;

import java.io.Serializable;

import app.quavalor.Utils;

import kotlin.collections.AbstractList;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] values) {
        Intrinsics.checkNotNullParameter(values, "entries");
        // The array is kept as given, not copied.
        this.entries = values;
    }

    @Override
    public final int getSize() {
        return this.entries.length;
    }

    @Override
    public final boolean contains(Object element) {
        Object current = element;
        if (current instanceof Enum) {
            Enum entry = (Enum) current;
            Intrinsics.checkNotNullParameter(entry, "element");
            int ordinal = entry.ordinal();
            Enum[] array = this.entries;
            Intrinsics.checkNotNullParameter(array, "<this>");
            // The slot at the ordinal must hold the very same constant. For entries [A, B, C], B
            // has ordinal 1 and array[1] is B, so the result is true. A constant of another enum
            // with ordinal 1 fails the identity check, and ordinal 5 is out of range and yields
            // null.
            if ((ordinal >= 0 && ordinal <= array.length - 1 ? array[ordinal] : null) == entry) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final Object get(int index) {
        Enum[] array = this.entries;
        int length = array.length;
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException(Utils.concatFourParts("index: ", index, length, ", size: "));
        }
        return array[index];
    }

    @Override
    public final int indexOf(Object element) {
        Object current = element;
        if (current instanceof Enum) {
            Enum entry = (Enum) current;
            Intrinsics.checkNotNullParameter(entry, "element");
            int ordinal = entry.ordinal();
            Enum[] array = this.entries;
            Intrinsics.checkNotNullParameter(array, "<this>");
            if ((ordinal >= 0 && ordinal <= array.length - 1 ? array[ordinal] : null) == entry) {
                return ordinal;
            }
            return -1;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object element) {
        Object current = element;
        if (!(current instanceof Enum)) {
            return -1;
        }
        Enum entry = (Enum) current;
        Intrinsics.checkNotNullParameter(entry, "element");
        // Each constant sits at one position only, so the last index equals the first.
        return indexOf(entry);
    }
}
