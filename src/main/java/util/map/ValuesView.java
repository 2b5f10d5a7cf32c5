package util.map;

import java.util.Collection;
import java.util.Iterator;

/**
 * Live view of the map's values; changes go straight to the owning map and adding is not
 * supported.
 */
public final class ValuesView implements Collection {

    public final MapCollections owner;

    public ValuesView(MapCollections paramMapCollections) {
        this.owner = paramMapCollections;
    }

    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public final void clear() {
        this.owner.map.clear();
    }

    public final boolean contains(Object obj) {
        // Takes the result of indexOf on the map as a value position; a negative result means
        // absent.
        return this.owner.map.indexOf(obj) >= 0;
    }

    public final boolean containsAll(Collection collection) {
        for (Object obj : collection) {
            if (!contains(obj)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isEmpty() {
        return this.owner.map.size == 0;
    }

    public final boolean remove(Object obj) {
        int indexOf = this.owner.map.indexOf(obj);
        if (indexOf < 0) {
            return false;
        }
        this.owner.removeAt(indexOf);
        return true;
    }

    public final boolean removeAll(Collection collection) {
        MapCollections of = this.owner;
        boolean z = false;
        int i = 0;
        int i2 = of.map.size;
        // i2 shrinks with each removal so the loop never reads past the shortened map.
        while (i < i2) {
            if (collection.contains(of.getItem(i, 1))) {
                of.removeAt(i);
                // Step back because removeAt moved the next value into slot i; without this one
                // entry would be skipped.
                i--;
                i2--;
                z = true;
            }
            i++;
        }
        return z;
    }

    public final boolean retainAll(Collection collection) {
        MapCollections of = this.owner;
        boolean z = false;
        int i = 0;
        int i2 = of.map.size;
        while (i < i2) {
            if (!collection.contains(of.getItem(i, 1))) {
                of.removeAt(i);
                // Same step-back as in removeAll, for entries that shift down after a removal.
                i--;
                i2--;
                z = true;
            }
            i++;
        }
        return z;
    }

    public final int size() {
        return this.owner.map.size;
    }

    public final Object[] toArray() {
        MapCollections of = this.owner;
        int i = of.map.size;
        Object[] objArr = new Object[i];
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = of.getItem(i2, 1);
        }
        return objArr;
    }

    public final Object[] toArray(Object[] objArr) {
        // Column 1 picks values; 0 would pick keys.
        return this.owner.toArrayHelper(objArr, 1);
    }

    public final Iterator iterator() {
        // Column 1 makes the iterator walk values.
        return new CollectionIterator(this.owner, 1);
    }
}
