// Stand-in for the framework's io.bitzmart.os.Future: a value set once by one thread, awaited by others.
package io.bitzmart.os;

public class Future<T> {
    private T mValue;
    private boolean mDone;

    public synchronized void set(T value) {
        mValue = value;
        mDone = true;
        notifyAll();
    }

    /** Blocks until set; may be called again and returns the same value. */
    public synchronized T get() {
        boolean interrupted = false;
        while (!mDone) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return mValue;
    }

    public void sync() {
        get();
    }

    public synchronized boolean isDone() {
        return mDone;
    }
}
