// Stand-in for the framework's io.bitzmart.util.SortedLongObjectMap: a map from long keys kept in key order in arrays.
package io.bitzmart.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Ascending by key, or descending when built with true; indexes follow that order. */
public class SortedLongObjectMap<V> implements Iterable<V> {
    /** The keys in map order. */
    public class Keys {
        /** Index of key, or -(insertion point) - 1 when absent. */
        public int indexOf(long key) {
            int low = 0;
            int high = mSize - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int c = Long.compare(mKeys[mid], key);
                if (mDescending) {
                    c = -c;
                }
                if (c < 0) {
                    low = mid + 1;
                } else if (c > 0) {
                    high = mid - 1;
                } else {
                    return mid;
                }
            }
            return -(low + 1);
        }
    }

    private final boolean mDescending;
    private final Keys mKeyView = new Keys();
    private long[] mKeys = new long[8];
    private Object[] mValues = new Object[8];
    private int mSize;

    public SortedLongObjectMap() {
        this(false);
    }

    public SortedLongObjectMap(boolean descending) {
        mDescending = descending;
    }

    public Keys keys() {
        return mKeyView;
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    @SuppressWarnings("unchecked")
    public V valueAt(int index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
        return (V) mValues[index];
    }

    public V get(long key) {
        int index = mKeyView.indexOf(key);
        return index >= 0 ? valueAt(index) : null;
    }

    /** Returns the previous value, or null. */
    public V put(long key, V value) {
        int index = mKeyView.indexOf(key);
        if (index >= 0) {
            V old = valueAt(index);
            mValues[index] = value;
            return old;
        }
        index = -(index + 1);
        if (mSize == mKeys.length) {
            mKeys = Arrays.copyOf(mKeys, mSize * 2);
            mValues = Arrays.copyOf(mValues, mSize * 2);
        }
        System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
        System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
        mKeys[index] = key;
        mValues[index] = value;
        ++mSize;
        return null;
    }

    /** Returns the removed value, or null. */
    public V remove(long key) {
        int index = mKeyView.indexOf(key);
        if (index < 0) {
            return null;
        }
        V old = valueAt(index);
        System.arraycopy(mKeys, index + 1, mKeys, index, mSize - index - 1);
        System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
        mValues[--mSize] = null;
        return old;
    }

    public void clear() {
        Arrays.fill(mValues, 0, mSize, null);
        mSize = 0;
    }

    /** The values in key order. */
    public Iterable<V> values() {
        return this;
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            private int mIndex;

            @Override
            public boolean hasNext() {
                return mIndex < mSize;
            }

            @Override
            public V next() {
                if (mIndex >= mSize) {
                    throw new NoSuchElementException();
                }
                return valueAt(mIndex++);
            }
        };
    }
}
