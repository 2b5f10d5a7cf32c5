/*
 * A live Collection view of the owner map's values: reads, removals and clear act on the backing
 * map, while add and addAll throw. Positions run from 0 to size minus 1, and getItem(i, 1) reads
 * the value at position i. The iterator is a CollectionIterator over the same owner with selector
 * 1.
 */
package util.map;

import java.util.Collection;
import java.util.Iterator;

public final class ValuesView implements Collection {

    public final MapCollections owner;

    public ValuesView(MapCollections owner) {
        this.owner = owner;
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
        int index = this.owner.map.indexOf(obj);
        if (index < 0) {
            return false;
        }
        this.owner.removeAt(index);
        return true;
    }

    public final boolean removeAll(Collection collection) {
        boolean changed = false;
        int i = 0;
        int size = this.owner.map.size;
        // size shrinks with each removal so the loop never reads past the shortened map.
        while (i < size) {
            if (collection.contains(this.owner.getItem(i, 1))) {
                this.owner.removeAt(i);
                // Stepping i back before the i++ below rechecks the same position, which now holds
                // the next value; removing the 2nd and 3rd of four values makes i visit 1 twice.
                i--;
                size--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    /**
     * Uses the same index walk as removeAll, but removes the values the collection does not
     * contain.
     */
    public final boolean retainAll(Collection collection) {
        boolean changed = false;
        int i = 0;
        int size = this.owner.map.size;
        while (i < size) {
            if (!collection.contains(this.owner.getItem(i, 1))) {
                this.owner.removeAt(i);
                i--;
                size--;
                changed = true;
            }
            i++;
        }
        return changed;
    }

    public final int size() {
        return this.owner.map.size;
    }

    /**
     * Copies the values in position order into a new array sized to the map's current size.
     */
    public final Object[] toArray() {
        int size = this.owner.map.size;
        Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            values[i] = this.owner.getItem(i, 1);
        }
        return values;
    }

    public final Object[] toArray(Object[] array) {
        // toArrayHelper, with selector 1 for values, handles either filling the given array or
        // allocating a new one.
        return this.owner.toArrayHelper(array, 1);
    }

    public final Iterator iterator() {
        return new CollectionIterator(this.owner, 1);
    }
}
