/*
 * Iterates the entries of an owner MapCollections and is itself the Map.Entry that each next call
 * returns, so callers get one reused object whose key and value follow the current index. setValue
 * writes straight into the backing map's array, where the value for entry i sits at slot 2i+1.
 * Every entry method throws IllegalStateException until next has run, and again after remove.
 */
package util.map;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public boolean entryValid = false;
    public final MapCollections owner;
    public int lastIndex;

    /**
     * Starts before the first entry; next moves it forward.
     */
    public int index = -1;

    public MapEntryIterator(MapCollections collection) {
        owner = collection;
        // Set once at construction and lowered only by remove, so entries added during iteration
        // are never visited.
        lastIndex = owner.map.size - 1;
    }

    @Override
    public final boolean equals(Object o) {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry that = (Map.Entry) o;
        return Objects.equals(that.getKey(), owner.getItem(index, 0)) && Objects.equals(that.getValue(), owner.getItem(index, 1));
    }

    @Override
    public final Object setValue(Object object) {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        // Entry index 2 maps to array slot 5.
        int offset = (this.index << 1) + 1;
        Object previous = owner.map.array[offset];
        owner.map.array[offset] = object;
        return previous;
    }

    @Override
    public final Object getKey() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return owner.getItem(index, 0);
    }

    @Override
    public final Object getValue() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        return owner.getItem(index, 1);
    }

    @Override
    public final boolean hasNext() {
        // With a size of 3, lastIndex is 2, so next succeeds for indexes 0, 1 and 2.
        return index < lastIndex;
    }

    @Override
    public final int hashCode() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
        Object key = owner.getItem(index, 0);
        Object value = owner.getItem(index, 1);
        // Same formula as the Map.Entry contract: the key hash XOR the value hash, with null
        // counting as 0.
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
        entryValid = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!entryValid) {
            throw new IllegalStateException();
        }
        owner.removeAt(index);
        // Moving index and lastIndex back makes the next call land on the entry that slid into the
        // removed slot.
        index--;
        lastIndex--;
        // A second remove without a next call in between throws.
        entryValid = false;
    }

    @Override
    public final String toString() {
        // Throws like getKey when there is no current entry.
        return getKey() + "=" + getValue();
    }
}
