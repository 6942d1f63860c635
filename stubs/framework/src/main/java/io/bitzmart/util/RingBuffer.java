// Stand-in for the framework's io.bitzmart.util.RingBuffer: a bounded FIFO that numbers every added item.
package io.bitzmart.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The n-th item ever added has sequence n (from 0); firstSequence() is the oldest held,
 * lastSequence() one past the newest. Adding to a full buffer drops the oldest item.
 */
public class RingBuffer<T> implements Iterable<T> {
    private final T[] mItems;
    private int mHead;
    private int mSize;
    private long mLastSequence;

    @SuppressWarnings("unchecked")
    public RingBuffer(Class<T> type, int capacity) {
        mItems = (T[]) Array.newInstance(type, capacity);
    }

    /** Copies the items and their sequences. */
    public RingBuffer(RingBuffer<T> other) {
        mItems = other.mItems.clone();
        mHead = other.mHead;
        mSize = other.mSize;
        mLastSequence = other.mLastSequence;
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public long firstSequence() {
        return mLastSequence - mSize;
    }

    public long lastSequence() {
        return mLastSequence;
    }

    private int slot(long index) {
        if (index < 0 || index >= mSize) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
        }
        return (int) ((mHead + index) % mItems.length);
    }

    /** Index 0 is the oldest item. */
    public T getByIndex(int index) {
        return mItems[slot(index)];
    }

    public T getBySequence(long sequence) {
        return mItems[slot(sequence - firstSequence())];
    }

    public T getLast() {
        return mItems[slot(mSize - 1)];
    }

    /** Replaces the newest item, keeping its sequence. */
    public void setLast(T item) {
        mItems[slot(mSize - 1)] = item;
    }

    public void addLast(T item) {
        ++mLastSequence;
        if (mItems.length == 0) {
            return;
        }
        if (mSize == mItems.length) {
            mItems[mHead] = item;
            mHead = (mHead + 1) % mItems.length;
        } else {
            mItems[(mHead + mSize++) % mItems.length] = item;
        }
    }

    /** Drops every item; sequences keep counting. */
    public void clear() {
        Arrays.fill(mItems, null);
        mHead = 0;
        mSize = 0;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int mIndex;

            @Override
            public boolean hasNext() {
                return mIndex < mSize;
            }

            @Override
            public T next() {
                if (mIndex >= mSize) {
                    throw new NoSuchElementException();
                }
                return getByIndex(mIndex++);
            }
        };
    }
}
